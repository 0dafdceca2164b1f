package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.vocab.Prefs
import app.vocab.VocabWord
import app.vocab.loadCourseWords
import com.ixtebex.italianforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

    /** Answers each question of a course quiz: the option reading [answer] of the word whose [asked] text the [shown] view shows. */
    private fun answerEvery(game: Activity, shown: Int, asked: (VocabWord) -> String, answer: (VocabWord) -> String) {
        val words = loadCourseWords(app, 1)
        repeat(words.size) {
            val w = words.first { asked(it) == text(game, shown) }
            (1..4).map { game.findViewById<TextView>(game.resources.getIdentifier("cmdVocab$it", "id", game.packageName)) }
                .first { it.text.toString() == answer(w) }.performClick()
            idleSteps(1500)
            tapShown(game.findViewById(R.id.nextWord))
            idleSteps(1000)
        }
    }

    @Test
    fun quizzesCloseOnContinueAfterTheCourseResult() {
        val vocab = course(VocabQuizForm::class.java, 2)
        answerEvery(vocab, R.id.txtForeignWord, { it.english }, { it.word })
        val translation = course(WordTranslationQuizForm::class.java, 2)
        answerEvery(translation, R.id.txtQuestionWord, { it.italian }, { it.english })
        for (quiz in listOf(vocab, translation)) {
            assertEquals("WELL-DONE", text(quiz, R.id.textLargeMsg))
            goOn(quiz)
            assertTrue(quiz.isFinishing)
        }
    }

    /** WordGameForm: moves the word's letters from the tiles into the slots, in order. */
    private fun fillSlots(game: Activity, w: VocabWord) {
        val tiles = listOf(R.id.charsContainer1, R.id.charsContainer2).flatMap { id ->
            game.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } } }
        w.word.forEach { c -> tiles.first { it.isEnabled && it.text.toString() == c.uppercase() }.performClick() }
        assertEquals("+5", text(game, R.id.bonusText))
    }

    @Test
    fun wordGameResumesTheLessonAfterItsLastSolvedWord() {
        val words = loadCourseWords(app, 1)
        Prefs.saveQuestionIndex(app, -1) // as a finished lesson leaves it
        val game = course(WordGameForm::class.java, 2)
        fillSlots(game, words[0])
        tapShown(game.findViewById(R.id.nextWord))
        idleSteps(1500)
        fillSlots(game, words[1])
        assertEquals(0, Prefs.getCourseProgress(app))
        fillSlots(course(WordGameForm::class.java, 2), words[2])
    }

    @Test
    fun spellingStartsEachLessonAtItsFirstWord() {
        Prefs.setCourseProgress(app, 2) // as GameMediumForm leaves it before the spelling game
        val lesson3 = course(WordGameNewForm::class.java, 2, 3)
        spell(lesson3, loadCourseWords(app, 3))
        assertEquals(ShuffledWordForm::class.java.name, shadowOf(lesson3).nextStartedActivity.component!!.className)
        spell(course(WordGameNewForm::class.java, 2, 4), loadCourseWords(app, 4).take(1))
    }
}
