package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.vocab.Prefs
import app.vocab.loadCourseWords
import com.ixtebex.italianforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The pass rules of the course games of a vocabulary or preschool lesson (lesson 1, six words),
 * where a game has one of its own; the lesson chains in CoursesTest play each game to its pass.
 */
@RunWith(RobolectricTestRunner::class)
class CourseGamesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    /** A game started as the course chain starts it. */
    private fun <T : Activity> course(cls: Class<T>, level: Int, id: Int = 1): T {
        val game = Robolectric.buildActivity(cls, Intent(app, cls).putExtra("level", level).putExtra("called_from_course", true)
            .putExtra("course_id", id).putExtra("course_title", "Lesson $id")).setup().get()
        idleSteps(100)
        return game
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** A failed run's button reads "Try again" and starts the game over instead of going on. */
    private fun assertFailsAndStartsOver(game: Activity, message: String) {
        assertEquals("FAIL", text(game, R.id.textLargeMsg))
        assertEquals(message, text(game, R.id.textSmallMsg))
        assertEquals("Try again", text(game, R.id.btnCourseNext))
        goOn(game)
        assertNull(shadowOf(game).nextStartedActivity)
        assertFalse(game.findViewById<View>(R.id.relCourseResult).isShown)
    }

    @Test
    fun picturePickPassesWithThreeRightRounds() {
        val game = course(PicturePickForm::class.java, 2)
        pickPictures(game, 6, 2)
        assertFailsAndStartsOver(game, "You must complete at least 3 words. Come on!")
        pickPictures(game, 6, 3)
        assertEquals("WELL-DONE", text(game, R.id.textLargeMsg))
        assertEquals("CONTINUE", text(game, R.id.btnCourseNext))
        assertEquals(1, Prefs.getLevelTwoProgress(app)) // the lesson the vocabulary map shows passed
    }

    @Test
    fun listeningEasyPassesOnlyWithEveryRoundRight() {
        val game = course(GameEasyForm::class.java, 1)
        listen(game, 3, 6, 3)
        assertFailsAndStartsOver(game, "You have to pass all words")
    }

    @Test
    fun listeningMediumFailsWithTwoRightRounds() {
        val game = course(GameMediumForm::class.java, 2)
        listen(game, 4, 6, 2)
        // The timed-out last round's right picture, tapped behind the result, changes nothing.
        val score = Prefs.getScore(app)
        (1..4).map { game.findViewById<View>(game.resources.getIdentifier("imgPic$it", "id", app.packageName)) }.first { it.tag == "1" }.performClick()
        Thread.sleep(1600)
        idleSteps(700)
        assertEquals(score, Prefs.getScore(app))
        assertFailsAndStartsOver(game, "You must complete at least 3 words. Come on!")
    }

    @Test
    fun listeningMediumPassRecordsItsLessonOnTheMap() {
        val words = loadCourseWords(app, 3).size
        listen(course(GameMediumForm::class.java, 1, 3), 4, words, words)
        assertEquals(3, Prefs.getLevelOneProgress(app))
        assertEquals(0, Prefs.getLevelTwoProgress(app))
    }

    @Test
    fun spellingStartsEachLessonAtItsFirstWord() {
        Prefs.setCourseProgress(app, 2) // a course limit below both lessons
        val lesson3 = course(WordGameNewForm::class.java, 2, 3)
        spell(lesson3, loadCourseWords(app, 3))
        assertEquals(ShuffledWordForm::class.java.name, shadowOf(lesson3).nextStartedActivity.component!!.className)
        spell(course(WordGameNewForm::class.java, 2, 4), loadCourseWords(app, 4).take(1))
    }
}
