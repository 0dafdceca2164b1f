/*
 * Plays the topic games that TopicActionsForm opens for a "Topic" extra, along with the unlimited
 * match launched from the home screen. Each test opens the home screen, then the menu, taps a row,
 * and follows the recorded Intent to whichever game class it names. The game is played by reading
 * the TopicQuestion tags on its views, and the test then checks the info text, the score on both
 * the game and the home screen, the word count saved for each game code and lowercase topic, and
 * the menu's progress bars. Score and saved words persist within a test, so every home() and
 * menu() call reads the totals so far.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.vocab.TopicQuestion
import app.vocab.getDatabase
import com.ixtebex.italianforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The five topic games the menu (and the home screen's unlimited match) starts. */
@RunWith(RobolectricTestRunner::class)
class NewTopicGamesTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Frames stay paused, so animations only move when idle() steps the looper.
     */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Each call builds a new home screen, which is how assertScore reads the stored score.
     */
    private fun home() = start(StartScreenForm::class.java, Intent(app, StartScreenForm::class.java))

    /**
     * Builds a fresh menu for the topic, which is also used after a game to read its progress
     * bars.
     */
    private fun menu(topic: String) = start(TopicActionsForm::class.java, Intent(app, TopicActionsForm::class.java).putExtra("Topic", topic))

    /**
     * Starts whatever class the last recorded launch names, so a test does not need the game's
     * class to reach it.
     */
    private fun follow(from: Activity): Activity {
        val next = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    /** Home first (it puts the database in place), then the topic's menu row, as a user goes. */
    private fun fromMenu(topic: String, row: Int): Activity {
        home()
        val menu = menu(topic)
        menu.findViewById<View>(row).performClick()
        return follow(menu)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The game's header score, and the home screen's, show the points earned. */
    private fun assertScore(game: Activity, points: Int) {
        // points is the running total for the whole test, because the score persists from one game
        // to the next.
        assertEquals(points.toString(), text(game, R.id.score))
        assertEquals(points.toString(), text(home(), R.id.textScore))
    }

    /**
     * Counts the words the database holds for a game code and a lowercase topic name; the codes
     * are passed as strings.
     */
    private fun saved(game: String, topic: String) = getDatabase()!!.countWords(game, topic)

    private fun cards(a: Activity) = a.findViewById<ViewGroup>(R.id.gridCards).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    /**
     * Every card and word view is tagged with a TopicQuestion, and two views belong to the same
     * pair when their words are equal.
     */
    private fun word(v: View) = (v.tag as TopicQuestion).word

    /**
     * Taps the first card, then the first card with a different word, expects WRONG!, and idles 1
     * s before the next tap.
     */
    private fun wrongPair(a: Activity) {
        val c = cards(a)
        c[0].performClick()
        c.first { word(it) != word(c[0]) }.performClick()
        assertEquals("WRONG!", text(a, R.id.txtInfo1))
        idle(1000)
    }

    private fun findAllPairs(a: Activity) {
        // Groups the cards by word and taps both cards of each group in turn.
        for ((_, pair) in cards(a).groupBy { word(it) }) pair.forEach { it.performClick() }
    }

    @Test
    fun hangmanSolvesAWordAndShowsTheAnswerOfALostOne() {
        val game = fromMenu("Animals", R.id.relHangman) as HangmanForm
        val keys = game.findViewById<ViewGroup>(R.id.layoutLetters)
        // Accented letters count as their base letter, and anything outside a to z (an apostrophe,
        // for example) is dropped; the keys are tagged with these Chars.
        fun letters(w: String) = w.map { HangmanForm.baseLetter(it) }.filter { it in 'a'..'z' }.toSet()
        fun missing(w: String) = ('a'..'z').filter { it !in letters(w) }

        val first = game.current.word
        // A guess absent from the word costs one life.
        keys.findViewWithTag<Button>(missing(first)[0]).performClick()
        assertEquals("Lives: 5", text(game, R.id.txtLives))
        letters(first).forEach { keys.findViewWithTag<Button>(it).performClick() }
        assertEquals("COMPLETED +3", text(game, R.id.txtInfo1))
        // Solving the word gives 3 points and saves one word for this topic.
        assertEquals(1, saved("17", "animals"))

        game.findViewById<View>(R.id.nextWord).performClick()
        val second = game.current.word
        // MAX_LIVES letters that are all absent from the word lose it, which reveals the answer
        // and leaves the score at 3.
        missing(second).take(HangmanForm.MAX_LIVES).forEach { keys.findViewWithTag<Button>(it).performClick() }
        assertEquals("The answer is: $second", text(game, R.id.txtInfo1))
        assertScore(game, 3)
        assertEquals(1, menu("Animals").findViewById<ProgressBar>(R.id.prHangman).progress)
    }

    @Test
    fun wordBalloonEasyAndMediumFillTheirBlanksAndRaiseTheirBars() {
        var total = 0
        // Easy has 1 blank and medium has 2. A word is worth blanks + 1 points, so the running
        // total goes to 2, then 2 + 3 = 5.
        for ((row, game, blanks) in listOf(Triple(R.id.relWordBalloonEasy, "19", 1), Triple(R.id.relWordBalloonMedium, "20", 2))) {
            val screen = fromMenu("Fruits", row) as WordBalloonForm
            assertEquals(blanks, screen.blanks.size)
            val balloons = listOf(R.id.btnBalloon1, R.id.btnBalloon2, R.id.btnBalloon3, R.id.btnBalloon4).map { screen.findViewById<Button>(it) }
            // Recomputed on every tap from screen.blanks[0], the first blank still listed.
            fun answer() = HangmanForm.baseLetter(screen.current.word[screen.blanks[0]]).toString()
            balloons.first { it.text != answer() }.performClick()
            assertEquals("WRONG!", text(screen, R.id.txtInfo1))
            // A wrong balloon leaves every blank unfilled.
            assertEquals(blanks, screen.blanks.size)
            repeat(blanks) { balloons.first { it.text == answer() }.performClick() }
            total += blanks + 1
            assertEquals("COMPLETED +${blanks + 1}", text(screen, R.id.txtInfo1))
            assertScore(screen, total)
        }
        val bars = menu("Fruits")
        assertEquals(1, bars.findViewById<ProgressBar>(R.id.prWordBalloonEasy).progress)
        assertEquals(1, bars.findViewById<ProgressBar>(R.id.prWordBalloonMedium).progress)
    }

    @Test
    fun wordMatchingMatchesEachWordToItsPictureThenDealsTheNextSet() {
        // DaysOfWeek holds 7 words: the set of 8 the menu asks for has 7.
        val game = fromMenu("DaysOfWeek", R.id.relWordPicMatch)
        val words = game.findViewById<ViewGroup>(R.id.layoutWords)
        val pictures = game.findViewById<ViewGroup>(R.id.layoutPictures)
        assertEquals(7, words.childCount)
        // The picture whose tag has the same word as the word view.
        fun picture(w: View) = (0 until 7).map { pictures.getChildAt(it) }.first { word(it) == word(w) }

        val first = words.getChildAt(0)
        first.performClick()
        (0 until 7).map { pictures.getChildAt(it) }.first { word(it) != word(first) }.performClick()
        assertEquals("WRONG!", text(game, R.id.txtInfo1))
        val right = picture(first)
        right.performClick()
        // A matched word and its picture are both hidden.
        assertEquals(View.INVISIBLE, first.visibility)
        assertEquals(View.INVISIBLE, right.visibility)
        assertEquals(1, saved("21", "daysofweek"))

        for (i in 1 until 7) words.getChildAt(i).let { it.performClick(); picture(it).performClick() }
        assertEquals("COMPLETED +3", text(game, R.id.txtInfo1))
        assertEquals(7, saved("21", "daysofweek"))
        // Once the set is complete, the next set is dealt and all seven word views show again.
        assertTrue((0 until 7).all { words.getChildAt(it).visibility == View.VISIBLE })
        assertScore(game, 3)
    }

    @Test
    fun pictureMemoryKeepsFoundPairsOpen() {
        val game = fromMenu("DaysOfWeek", R.id.relPicMatch)
        // 14 cards means two for each of the 7 words.
        assertEquals(14, cards(game).size)
        wrongPair(game)
        val c = cards(game)
        // The list is re-read after the wrong pair, and both cards with the first card's word are
        // tapped.
        c.filter { word(it) == word(c[0]) }.forEach { it.performClick() }
        assertEquals("COMPLETED", text(game, R.id.txtInfo1))
        assertTrue(c.filter { word(it) == word(c[0]) }.all { (it.tag as TopicQuestion).isMatched() })
        assertEquals(1, saved("22", "daysofweek"))
    }

    @Test
    fun unlimitedMatchFromHomeDealsBoardAfterBoardFromAllTopics() {
        val start = home()
        start.findViewById<View>(R.id.btnUnlimitedMatch).performClick()
        val game = follow(start)
        assertEquals("Unlimited match", text(game, R.id.form_title))
        // Twelve cards make six pairs.
        assertEquals(12, cards(game).size)
        findAllPairs(game)
        assertEquals("WELL DONE +3", text(game, R.id.txtInfo1))
        idle(2500)
        // After 2.5 s a new board of twelve unmatched cards replaces the finished one.
        assertTrue(cards(game).none { (it.tag as TopicQuestion).isMatched() })
        assertEquals(12, cards(game).size)
        assertScore(game, 3)
    }

    @Test
    fun soundMatchMediumPairsSixWordsByTheirSound() {
        val game = fromMenu("Animals", R.id.relSoundMatchMedium)
        assertEquals(12, cards(game).size)
        wrongPair(game)
        findAllPairs(game)
        // A full board of six pairs gives 6 points and saves six words.
        assertEquals("COMPLETED +6", text(game, R.id.txtInfo1))
        assertEquals(6, saved("82", "animals"))
        game.findViewById<View>(R.id.nextWord).performClick()
        assertTrue(cards(game).none { (it.tag as TopicQuestion).isMatched() })
        assertScore(game, 6)
    }

    @Test
    fun hangmanLettersIgnoreAccentsAndShowSigns() {
        assertEquals('i', HangmanForm.baseLetter('ì'))
        // Guessed letters show in place of the "_" placeholder, letters separated by spaces, and
        // the accent stays on screen; an apostrophe shows even when nothing has been guessed.
        assertEquals("l u n e d ì", HangmanForm.maskWord("lunedì", "lunedi".toSet()))
        assertEquals("_ ' _", HangmanForm.maskWord("l'a", emptySet()))
    }
}
