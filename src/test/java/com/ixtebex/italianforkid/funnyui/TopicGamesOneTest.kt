/*
 * Plays the listening, odd-one-out, sound-match, picture-pick and quiz games of a topic under
 * Robolectric and checks that their points and progress are kept. Setup opens the home screen
 * first, because the games save into the database that screen puts in place. Each test builds a
 * game through start, taps views found by id, tag or resource name, and checks three things that
 * must agree: the header score, the score in Prefs and the words stored under the game's key. Many
 * tests then reopen the topic menu and the home screen to see the saved results reach them.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.vocab.Prefs
import app.vocab.getDatabase
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic
import com.ixtebex.italianforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The listening, picture and quiz games of a topic, started as TopicActionsForm's menu starts them. */
@RunWith(RobolectricTestRunner::class)
class TopicGamesOneTest {

    /**
     * The application context used for every Intent, Prefs call and resource lookup below.
     */
    private val app = RuntimeEnvironment.getApplication()

    // Endless animations need a paused frame clock; the feedback sounds need a media stand-in.
    @Before
    fun pauseFramesAndPlaySounds() {
        ShadowChoreographer.setPaused(true)
        // MediaInfo(100, 0) gives each sound a length of 100 ms and no preparation delay, so one
        // default idle can play it through.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // The home screen comes first, as for a user: it puts the progress database in place.
        start(StartScreenForm::class.java, "-")
    }

    /**
     * Runs the main looper forward by ms of its own clock and executes every task due in that
     * span; nothing posted by a game runs without it.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : Activity> start(cls: Class<T>, topic: String): T {
        val activity = Robolectric.buildActivity(cls, Intent(app, cls).putExtra("Topic", topic)).setup().get()
        idle()
        return activity
    }

    private fun score(a: Activity) = a.findViewById<TextView>(R.id.score).text.toString().toInt()

    /**
     * The topic is looked up in lower case, so "DaysOfWeek" reads the rows stored for
     * "daysofweek"; the !! fails the test if no database is in place.
     */
    private fun passed(topic: String, game: String) = getDatabase()!!.loadWords(topic.lowercase(), game)

    private fun pics(a: Activity, n: Int) = (1..n).map {
        a.findViewById<View>(a.resources.getIdentifier("imgPic$it", "id", app.packageName))
    }

    /** Taps a wrong picture (retry), then the right one twice; after the pause the next round comes. */
    private fun answerListening(a: Activity, n: Int, points: Int) {
        // The right picture is tagged "1" and the wrong ones "0". The score is compared with its
        // value before the round because Prefs keeps it across rounds and screens.
        val before = Prefs.getScore(app)
        val right = pics(a, n).first { it.tag == "1" }
        pics(a, n).first { it.tag == "0" }.performClick()
        assertEquals(before, Prefs.getScore(app))
        right.performClick()
        right.performClick() // a second tap during the pause scores nothing
        assertEquals(before + points, Prefs.getScore(app))
        assertEquals(before + points, score(a))
        // The next round is awaited on both clocks: 1600 ms of real time, then 700 ms of looper
        // time.
        Thread.sleep(1600)
        idle(700)
    }

    /** Plays every round of a listening game on DaysOfWeek (seven words); returns the screen and its end dialog. */
    private fun playListening(cls: Class<out Activity>, n: Int, points: Int, game: String): Pair<Activity, android.app.Dialog> {
        // DaysOfWeek gives seven rounds, so the stored score must end at seven times the round's
        // points (for example 7 × 2 = 14 in the easy game), and seven words must be stored.
        val a = start(cls, "DaysOfWeek")
        repeat(7) { answerListening(a, n, points) }
        assertEquals(7 * points, Prefs.getScore(app))
        assertEquals(7, passed("DaysOfWeek", game).size)
        return a to ShadowDialog.getLatestDialog()
    }

    /** The menu's progress row and the home screen's score after a game. */
    private fun assertProgressAndHome(topic: String, bar: Int, count: Int) {
        // The menu bar's progress must equal the number of passed words, and a new home screen
        // must show the same total as Prefs.
        assertEquals(count, menu(topic).findViewById<ProgressBar>(bar).progress)
        val home = start(StartScreenForm::class.java, topic)
        assertEquals(Prefs.getScore(app).toString(), home.findViewById<TextView>(R.id.textScore).text.toString())
    }

    private fun menu(topic: String) = start(TopicActionsForm::class.java, topic)

    private fun assertStarts(a: Activity, cls: Class<*>, topic: String) {
        // nextStartedActivity returns and removes the oldest started Intent not yet read.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        assertEquals(topic, next.getStringExtra("Topic"))
    }

    @Test
    fun listeningEasyScoresSavesAndOpensMedium() {
        // Easy uses three pictures, 2 points a round and key "5". The yes button in its end dialog
        // leads to the medium game; medium uses four pictures, 3 points and key "6".
        val (a, dialog) = playListening(GameEasyForm::class.java, 3, 2, "5")
        dialog.findViewById<View>(R.id.btnYES).performClick()
        assertStarts(a, GameMediumForm::class.java, "DaysOfWeek")
        assertProgressAndHome("DaysOfWeek", R.id.prListeningEasy, 7)
    }

    @Test
    fun listeningMediumScoresSavesAndOpensHard() {
        val (a, dialog) = playListening(GameMediumForm::class.java, 4, 3, "6")
        dialog.findViewById<View>(R.id.btnYES).performClick()
        assertStarts(a, GameHardForm::class.java, "DaysOfWeek")
        assertProgressAndHome("DaysOfWeek", R.id.prListeningMedium, 7)
    }

    @Test
    fun listeningHardScoresSavesAndCloses() {
        // Hard uses six pictures, 4 points and key "7"; here yes must close the screen.
        val (a, dialog) = playListening(GameHardForm::class.java, 6, 4, "7")
        dialog.findViewById<View>(R.id.btnYES).performClick()
        assertTrue(a.isFinishing)
        assertProgressAndHome("DaysOfWeek", R.id.prListeningHard, 7)
    }

    @Test
    fun listeningHardLeftDuringThePauseGoesNoFurther() {
        // The seventh right tap starts the closing pause. Leaving with the back button during that
        // pause must keep the end dialog from appearing.
        val a = start(GameHardForm::class.java, "DaysOfWeek")
        repeat(6) { answerListening(a, 6, 4) }
        val before = ShadowDialog.getLatestDialog()
        pics(a, 6).first { it.tag == "1" }.performClick()
        a.findViewById<View>(R.id.backbutton).performClick()
        Thread.sleep(1600)
        idle(700)
        assertEquals(before, ShadowDialog.getLatestDialog()) // no end dialog on the left screen
    }

    @Test
    fun listeningHardCountdownWaitsWhileAway() {
        // The countdown must still read above 110_000 after a minute paused, then fall below
        // 70_000 within a minute after resuming. It therefore runs only while the screen is shown.
        val game = Robolectric.buildActivity(GameHardForm::class.java, Intent(app, GameHardForm::class.java).putExtra("Topic", "DaysOfWeek")).setup()
        val bar = game.get().findViewById<ProgressBar>(R.id.progressBar)
        game.pause()
        idle(60_000)
        assertTrue(bar.progress > 110_000)
        game.resume()
        idle(60_000)
        assertTrue(bar.progress < 70_000)
    }

    @Test
    fun oddOneOutScoresTheOutsider() {
        // Four of the five buttons show words of the topic. The fifth is the outsider, worth 3
        // points, after which the buttons are disabled.
        val animals = wordsForTopic(app, "Animals").map { it.word }
        val a = start(OddOneOutForm::class.java, "Animals")
        val buttons = (1..5).map { a.findViewById<Button>(a.resources.getIdentifier("cmdVocab$it", "id", app.packageName)) }
        assertEquals(4, buttons.count { it.text.toString() in animals })
        buttons.first { it.text.toString() !in animals }.performClick()
        assertEquals(3, score(a))
        assertFalse(buttons[0].isEnabled)
        // On the next round a topic word is a wrong answer: the score stays at 3, and the home
        // screen shows that total.
        a.findViewById<View>(R.id.cmdNext).performClick()
        buttons.first { it.text.toString() in animals }.performClick()
        assertEquals(3, score(a))
        assertEquals("3", start(StartScreenForm::class.java, "Animals").findViewById<TextView>(R.id.textScore).text.toString())
    }

    @Test
    fun soundMatchPairsThreeWordsAndStartsANewRound() {
        // Each card's tag is its VocabWord. Two cards with different words show WRONG!, and
        // tapping both cards of the same word shows COMPLETED.
        val a = start(MatchGameForm::class.java, "Animals")
        val info = a.findViewById<TextView>(R.id.txtInfo1)
        val cards = pics(a, 6)
        fun word(v: View) = (v.tag as app.vocab.VocabWord).word
        val first = cards[0]
        cards.first { word(it) != word(first) }.also { first.performClick(); it.performClick() }
        assertEquals("WRONG!", info.text.toString())
        for (w in cards.map { word(it) }.distinct()) {
            cards.filter { word(it) == w }.forEach { it.performClick() }
            assertEquals("COMPLETED", info.text.toString())
        }
        assertTrue(cards.all { (it.tag as app.vocab.VocabWord).isMatched })
        // About three seconds after the last pair, the round scores 3 and the overlay appears. Its
        // next button hides the overlay and unmatches every card for a new round.
        idle(3100)
        assertEquals(3, score(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.relOverlay).visibility)
        a.findViewById<View>(R.id.nextWord).performClick()
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.relOverlay).visibility)
        assertTrue(cards.none { (it.tag as app.vocab.VocabWord).isMatched })
        assertEquals("3", start(StartScreenForm::class.java, "Animals").findViewById<TextView>(R.id.textScore).text.toString())
    }

    /** Taps the right picture of the round shown, then Next; returns the word asked. */
    private fun pickRight(a: Activity): String {
        // The word is read before the tap because answering moves the game on to another word.
        val word = a.findViewById<TextView>(R.id.txtWord).text.toString()
        pickPictures(a, 1, 1)
        return word
    }

    @Test
    fun picturePickScoresTheRightPictureTimesOutAndPlaysAgain() {
        // Pictures are tagged with the lower-case word, so a picture with another tag scores 0.
        // The right one scores 2 and stores the word under key "13".
        val a = start(PicturePickForm::class.java, "Drinks")
        val word = a.findViewById<TextView>(R.id.txtWord)
        val first = word.text.toString()
        pics(a, 9).first { it.tag != first.lowercase() }.performClick()
        assertEquals(0, score(a))
        assertEquals(first, pickRight(a))
        assertEquals(2, score(a))
        assertEquals(listOf(first.lowercase()), passed("Drinks", "13"))
        val second = word.text.toString()
        assertNotEquals(first, second)
        assertTrue(pics(a, 9).all { it.isEnabled })
        // Just over two minutes without an answer end the round as Time Over, with no points.
        idle(120_100)
        assertEquals("Time Over", a.findViewById<TextView>(R.id.correctText).text.toString())
        assertEquals(2, score(a))
        a.findViewById<View>(R.id.nextWord).performClick()
        idleSteps(1000)
        assertNotEquals(second, word.text.toString())
        // Ten more right picks bring the score to 2 + 10 × 2 = 22, and the last of them brings up
        // the play-again dialog.
        repeat(10) { pickRight(a) }
        assertEquals(22, score(a))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to play again?", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(pics(a, 9).all { it.isEnabled })
        val last = pickRight(a) // the reshuffled order may ask the word that timed out
        assertEquals(24, score(a))
        // Eleven different words were answered before the replay. The replay's word adds a twelfth
        // passed word only if it is the one that timed out.
        assertProgressAndHome("Drinks", R.id.prPickAPicture, if (last == second) 12 else 11)
    }

    /** Taps a wrong option, then the right one; Next brings the next question, shown in [asked]. */
    private fun answerQuiz(a: Activity, right: String, asked: TextView) {
        // The options are cmdVocab1 to cmdVocab4. The checks for 0 and 2 need the score to start
        // at 0, so a test calls this only once.
        val options = (1..4).map { a.findViewById<Button>(a.resources.getIdentifier("cmdVocab$it", "id", app.packageName)) }
        val before = asked.text.toString()
        options.first { it.text.toString() != right }.performClick()
        assertEquals(0, score(a))
        options.single { it.text.toString() == right }.performClick()
        assertEquals(2, score(a))
        assertFalse(options.any { it.isEnabled })
        idleSteps(1500)
        a.findViewById<View>(R.id.nextWord).performClick()
        idleSteps(1000)
        assertNotEquals(before, asked.text.toString())
        assertTrue(options.all { it.isEnabled })
    }

    @Test
    fun vocabQuizScoresTheWordOfThePicture() {
        val a = start(VocabQuizForm::class.java, "Animals")
        val asked = a.findViewById<TextView>(R.id.txtForeignWord)
        // The English word of the picture is asked, and the options are Italian words. The answer
        // is stored under key "10", and the vocab quiz bar shows 1.
        val word = wordsForTopic(app, "Animals").single { it.english == asked.text.toString() }.word
        answerQuiz(a, word, asked)
        assertEquals(listOf(word.lowercase()), passed("Animals", "10"))
        assertProgressAndHome("Animals", R.id.prVocabQuiz, 1)
    }

    @Test
    fun wordTranslationScoresTheTranslationInTheChosenLanguage() {
        // With Spanish chosen, the Italian word is asked and the options are Spanish. The result
        // is saved under the same key and bar as the vocab quiz.
        Prefs.setLanguage(app, "es")
        val a = start(WordTranslationQuizForm::class.java, "Animals")
        val asked = a.findViewById<TextView>(R.id.txtQuestionWord)
        val word = wordsForTopic(app, "Animals").single { it.italian == asked.text.toString() }
        answerQuiz(a, word.spanish, asked)
        assertEquals(listOf(word.word.lowercase()), passed("Animals", "10"))
        assertProgressAndHome("Animals", R.id.prVocabQuiz, 1)
    }

    @Test
    fun passedWordsComeLastNextTime() {
        // One right answer stores one word under "5", and sortPassedWordsLast must put that word
        // at the end of the topic's order.
        val a = start(GameEasyForm::class.java, "Animals")
        answerListening(a, 3, 2)
        val learned = passed("Animals", "5").single()
        val order = sortPassedWordsLast(passed("Animals", "5"), wordsForTopic(app, "Animals"))
        assertEquals(learned, order.last().word.lowercase())
        // The next game asks it last.
        val again = start(GameEasyForm::class.java, "Animals")
        // rounds is read by reflection from the new screen. Its last round must ask the learned
        // word, and its first must not.
        val rounds = GameEasyForm::class.java.getDeclaredField("rounds").apply { isAccessible = true }.get(again) as List<app.vocab.QuestionPicker>
        assertEquals(learned, rounds.last().target.word.lowercase())
        assertNotEquals(learned, rounds.first().target.word.lowercase())
    }
}
