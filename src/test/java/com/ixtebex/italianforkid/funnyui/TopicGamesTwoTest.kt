/*
 * Plays the remaining topic games under Robolectric: letter-tile spelling, shuffled words,
 * dictation, pronunciation, matching halves, the picture puzzle, the picture matrix and the word
 * game. A game is reached either through fromMenu, whose returned Intent is passed to start so the
 * game receives exactly what the menu sent, or through a direct Intent. State the screen does not
 * show, such as the current word, is read by reflection with field. Letters are entered by tapping
 * tiles, and drags are simulated by building DragEvents. Results are checked against the header,
 * Prefs, the home screen and the menu's progress bars.
 */
package com.ixtebex.italianforkid.funnyui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import app.vocab.Prefs
import app.vocab.VocabWord
import app.vocab.getDatabase
import com.ixtebex.italianforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Topic games, part 2: spelling, shuffled word, dictation, pronunciation, halves, puzzle, matrix. */
@RunWith(RobolectricTestRunner::class)
class TopicGamesTwoTest {

    private val app = RuntimeEnvironment.getApplication()

    // Endless animations need a paused frame clock; the feedback sounds need a media stand-in.
    @Before
    fun pauseFramesAndPlaySounds() {
        ShadowChoreographer.setPaused(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        home() // the app opens here first: it copies the database the games save to
    }

    private fun home() = start(StartScreenForm::class.java, Intent(app, StartScreenForm::class.java))

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * When no Intent is given, a game opens on the topic Animals.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls).putExtra("Topic", "Animals")): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** Taps a row of TopicActionsForm (topic Animals) and returns the Intent it sends. */
    private fun fromMenu(row: Int, cls: Class<*>): Intent {
        // Opens the Animals menu, taps the row and reads the Intent the menu started; its
        // component and topic must match the expected game.
        val menu = start(TopicActionsForm::class.java)
        menu.findViewById<View>(row).performClick()
        val sent = shadowOf(menu).nextStartedActivity
        assertEquals(cls.name, sent.component!!.className)
        assertEquals("Animals", sent.getStringExtra("Topic"))
        return sent
    }

    /**
     * field reads a private field by exact name from the object's own class. getDeclaredField does
     * not search superclasses, and the cast is unchecked, so a wrong T fails only where the value
     * is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

    /**
     * Gives the current word of a game: the list field named by list (default "questions"),
     * indexed by the currentIndex field; a currentIndex of 2 gives the third word.
     */
    private fun word(game: Any, list: String = "questions") = game.field<List<VocabWord>>(list)[game.field("currentIndex")]

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Returns the direct children of a layout in display order, such as the letter tiles of
     * flowButtons.
     */
    private fun children(a: Activity, id: Int) = a.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    /** Taps, for each letter, the first enabled tile that shows it. */
    private fun tapTiles(a: Activity, letters: String, vararg rows: Int) = letters.forEach { c ->
        rows.flatMap { children(a, it) }.first { it.isEnabled && (it as TextView).text.toString() == c.uppercase() }.performClick()
    }

    /** The header, the stored score and the home screen show the same points. */
    private fun assertScored(game: Activity, points: Int) {
        // The points are totals since the test began, so this needs the score to have started at
        // 0; each call opens a new home screen to read it.
        assertEquals("$points", text(game, R.id.score))
        assertEquals(points, Prefs.getScore(app))
        assertEquals("$points", text(home(), R.id.textScore))
    }

    /** The word is stored under the game's key and the topic menu's bar for it rises. */
    private fun assertSaved(game: String, word: VocabWord, bar: Int) {
        // The topic key "animals" is fixed and the bar must read exactly 1, so this fits only the
        // first word a test saves on Animals. The message made from progressData and the bar's max
        // is shown only if the check fails.
        assertTrue(getDatabase()!!.loadWords("animals", game).contains(word.word.lowercase()))
        val menu = start(TopicActionsForm::class.java)
        assertEquals(menu.field<Any>("progressData").toString() + menu.findViewById<ProgressBar>(bar).max, 1, menu.findViewById<ProgressBar>(bar).progress)
    }

    private fun drop(target: View, clip: String) {
        // The 12-argument DragEvent.obtain is found by reflection by name and argument count. The
        // event is an ACTION_DROP at 0,0 whose clip carries the text the target reads, such as a
        // piece number.
        val obtain = DragEvent::class.java.methods.first { it.name == "obtain" && it.parameterCount == 12 }
        val event = obtain.invoke(null, DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, null, null,
            ClipData.newPlainText("", clip), null, null, true) as DragEvent
        // Dispatching straight to the target runs its drag handling without a real gesture; the
        // idle then lets any work it posts run.
        target.dispatchDragEvent(event)
        idle()
    }

    @Test
    fun onePictureOneWordSpellsWithTilesClearAndHint() {
        // The tiles hold sixteen letters. After the first letter is tapped, the hint adds the
        // word's last letter, so a word spelled A…O reads "AO".
        val game = start(WordGameNewForm::class.java, fromMenu(R.id.rel1Pic1Word, WordGameNewForm::class.java))
        val w = word(game)
        assertEquals(16, children(game, R.id.flowButtons).size)
        val first = w.word.take(1)
        tapTiles(game, first, R.id.flowButtons)
        game.findViewById<View>(R.id.btnHelpInfo).performClick()
        assertEquals((first + w.word.last()).uppercase(), text(game, R.id.txtAnswer))
        // Clearing the hint's letter leaves the tapped tile used.
        game.findViewById<View>(R.id.imgClearAnswer).performClick()
        assertEquals(first.uppercase(), text(game, R.id.txtAnswer))
        assertEquals(15, children(game, R.id.flowButtons).count { it.isEnabled })
        game.findViewById<View>(R.id.imgClearAnswer).performClick()
        assertEquals(16, children(game, R.id.flowButtons).count { it.isEnabled })

        // All but the last letter are tapped and the hint finishes the word. A second later the
        // word counts: 5 points, stored under key "9", with the one-picture bar at 1.
        tapTiles(game, w.word.dropLast(1), R.id.flowButtons)
        game.findViewById<View>(R.id.btnHelpInfo).performClick()
        idle(1000)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.btnNext).visibility)
        assertScored(game, 5)
        assertSaved("9", w, R.id.pr1Pic1Word)

        game.findViewById<View>(R.id.btnNext).performClick()
        idle(500)
        assertEquals("", text(game, R.id.txtAnswer))
        assertTrue(word(game) !== w)
    }

    /** Swaps tiles until each row reads its part of the word. */
    private fun solveShuffled(game: Activity, w: VocabWord) {
        // Each space-separated part of the Italian word is matched to one of up to three rows; zip
        // drops any part past the third.
        w.italian.split(" ").zip(listOf(R.id.relWord1, R.id.relWord2, R.id.relWord3)).forEach { (part, row) ->
            val tiles = children(game, row).map { it as TextView }
            // A swap puts the needed letter at position i: tap the wrong tile, then the first
            // later tile that shows the letter. For a row reading ACN that should read CAN, index
            // 0 swaps A and C. The comparison is case-sensitive.
            for (i in part.indices) if (tiles[i].text.toString() != part[i].toString()) {
                tiles[i].performClick()
                tiles.drop(i + 1).first { it.text.toString() == part[i].toString() }.performClick()
            }
        }
    }

    @Test
    fun shuffledWordSwapsToTheWordThenTimesOutAndEnds() {
        // With French chosen, the French word is shown as the clue, while the rows are still
        // solved with the Italian word; the answer is stored under key "16".
        Prefs.setLanguage(app, "fr")
        val game = start(ShuffledWordForm::class.java, fromMenu(R.id.relShuffledWord, ShuffledWordForm::class.java))
        val w = word(game)
        assertEquals(w.french, text(game, R.id.txtWord))
        solveShuffled(game, w)
        assertEquals("COMPLETED", text(game, R.id.correctText))
        assertEquals("+5", text(game, R.id.bonusText))
        assertScored(game, 5)
        assertSaved("16", w, R.id.prShuffledWord)

        game.findViewById<View>(R.id.nextWord).performClick()
        // After Next, 91 seconds without an answer end the round as TIME OVER with +0.
        idle(91_000)
        assertEquals("TIME OVER", text(game, R.id.correctText))
        assertEquals("+0", text(game, R.id.bonusText))
        // Pressing Next once per question walks past the rest of the list, and the end dialog
        // reports every word finished.
        repeat(game.field<List<*>>("questions").size) { game.findViewById<View>(R.id.nextWord).performClick() }
        idle()
        assertEquals("AWESOME! You've finished all words.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())
    }

    @Test
    fun shuffledWordScoresOnlyWhenTheRowsJoinedReadTheWord() {
        val game = start(ShuffledWordForm::class.java, Intent(app, ShuffledWordForm::class.java).putExtra("Topic", "Drinks"))
        // Drinks is stepped through until a word of several parts comes up, so the score depends
        // on all rows together.
        while (!word(game).italian.contains(" ")) game.findViewById<View>(R.id.nextWord).performClick()
        val w = word(game)
        val first = children(game, R.id.relWord1).map { it as TextView }
        // Tapping one tile twice swaps it with itself: nothing changes, nothing scores.
        first[0].performClick(); first[0].performClick()
        assertEquals(0, Prefs.getScore(app))
        solveShuffled(game, w)
        assertEquals("COMPLETED", text(game, R.id.correctText))
        assertEquals(5, Prefs.getScore(app))
    }

    @Test
    fun dictationTypesTheHeardWord() {
        // Dictation keeps its words in the field "words". The tile count is read rather than
        // fixed, and the hint and clear steps match the one-picture game.
        val game = start(DictationForm::class.java, fromMenu(R.id.relDictation, DictationForm::class.java))
        val w = word(game, "words")
        val tiles = children(game, R.id.flowButtons).size
        tapTiles(game, w.word.take(1), R.id.flowButtons)
        game.findViewById<View>(R.id.btnHelpInfo).performClick()
        assertEquals((w.word.take(1) + w.word.last()).uppercase(), text(game, R.id.txtAnswer))
        // Clearing the hint's letter leaves the tapped tile used.
        game.findViewById<View>(R.id.imgClearAnswer).performClick()
        assertEquals(w.word.take(1).uppercase(), text(game, R.id.txtAnswer))
        assertEquals(tiles - 1, children(game, R.id.flowButtons).count { it.isEnabled })
        game.findViewById<View>(R.id.imgClearAnswer).performClick()
        assertEquals(tiles, children(game, R.id.flowButtons).count { it.isEnabled })

        // The whole word is tapped without a hint. A second later the reward shows, 5 points count
        // and the word is stored under "15".
        tapTiles(game, w.word, R.id.flowButtons)
        idle(1000)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.relReward).visibility)
        assertScored(game, 5)
        assertSaved("15", w, R.id.prDictation)
        game.findViewById<View>(R.id.btnNext).performClick()
        idle(500)
        assertEquals("", text(game, R.id.txtAnswer))
        assertFalse(game.findViewById<View>(R.id.btnNext).isShown)
    }

    @Test
    fun pronunciationAsksForTheMicrophoneThenTheRecognizer() {
        val game = start(SpeakForm::class.java, fromMenu(R.id.relPronunciation, SpeakForm::class.java))
        // The list is "wordList". The screen shows the word in lower case with its phonetic text,
        // and Previous after Next returns to that word.
        val w = word(game, "wordList")
        assertEquals(w.word.lowercase(), text(game, R.id.textWord))
        assertEquals(w.phonetic, text(game, R.id.textPhonetic))
        game.findViewById<View>(R.id.btnNext).performClick()
        assertTrue(word(game, "wordList") !== w)
        game.findViewById<View>(R.id.btnPrevious).performClick()
        assertEquals(w.word.lowercase(), text(game, R.id.textWord))

        // Without the microphone permission, Speak must request RECORD_AUDIO and start no
        // recognizer. The sequence drains every pending for-result start until none is left.
        game.findViewById<View>(R.id.btnSpeak).performClick()
        assertTrue(shadowOf(game).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        assertTrue(generateSequence { shadowOf(game).nextStartedActivityForResult }.none { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH })

        // Once the permission is granted, each answer goes through a recognizer Intent set to
        // it-IT, and its result list is fed back as RESULT_OK.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        fun speak(said: String) {
            game.findViewById<View>(R.id.btnSpeak).performClick()
            val asked = shadowOf(game).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
            assertEquals("it-IT", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
            shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(said)))
        }
        // The reply in upper case with a trailing ! must still count, giving +6 points under key
        // "14"; a different phrase shows the retry text.
        speak(w.word.uppercase() + "!")
        assertEquals("AWESOME!\nYour pronunciation is correct.", text(game, R.id.textInfo))
        assertEquals("+6", text(game, R.id.textScoreReward))
        assertScored(game, 6)
        assertSaved("14", w, R.id.prPronunciation)
        speak("something else")
        assertEquals("WRONG!\nTRY AGAIN", text(game, R.id.textInfo))

        // checkActivities(true) makes starting an Intent that no activity handles throw, as on a
        // device without a recognizer. The game must then show the not-supported toast.
        shadowOf(app).checkActivities(true)
        game.findViewById<View>(R.id.btnSpeak).performClick()
        assertEquals(app.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun matchTheHalvesPairsFiveWordsThenNextRound() {
        val game = start(MatchTheHalvesForm::class.java, fromMenu(R.id.relMathHalves, MatchTheHalvesForm::class.java))
        // There are five left and five right halves. Each left button's tag is its VocabWord, and
        // its partner is the shown right button whose text completes the word.
        val lefts = listOf(R.id.cmdLeft1, R.id.cmdLeft2, R.id.cmdLeft3, R.id.cmdLeft4, R.id.cmdLeft5).map { game.findViewById<Button>(it) }
        val rights = listOf(R.id.cmdRight1, R.id.cmdRight2, R.id.cmdRight3, R.id.cmdRight4, R.id.cmdRight5).map { game.findViewById<Button>(it) }
        fun playRound(): List<String> = lefts.map { left ->
            val w = (left.tag as VocabWord).word
            val right = rights.first { it.isShown && left.text.toString() + it.text == w }
            left.performClick(); right.performClick()
            // A pair shows the word's picture and hides both halves. Closing the picture and
            // idling a second come before the next pair is tried.
            idle()
            assertEquals(View.VISIBLE, game.findViewById<View>(R.id.relVocabImage).visibility)
            assertFalse(left.isShown || right.isShown)
            game.findViewById<View>(R.id.btnCloseVocabImage).performClick()
            idle(1000)
            w
        }
        val words = playRound()
        // The result lists the round's five words, one per line, and the round is worth 3 points
        // in all. Next shows all ten buttons again, and a second round brings the total to 6.
        assertEquals(words.joinToString("\n"), text(game, R.id.txtResult))
        assertScored(game, 3)
        game.findViewById<View>(R.id.cmdNext).performClick()
        idle()
        assertTrue(lefts.all { it.isShown } && rights.all { it.isShown })
        playRound()
        assertEquals(6, Prefs.getScore(app))
    }

    @Test
    fun matchTheHalvesMovesTheSelectionToAWordPairedInAnEarlierRound() {
        // Seven words: the second round's left column repeats words the first round paired.
        val game = start(MatchTheHalvesForm::class.java, Intent(app, MatchTheHalvesForm::class.java).putExtra("Topic", "DaysOfWeek"))
        val lefts = listOf(R.id.cmdLeft1, R.id.cmdLeft2, R.id.cmdLeft3, R.id.cmdLeft4, R.id.cmdLeft5).map { game.findViewById<Button>(it) }
        val rights = listOf(R.id.cmdRight1, R.id.cmdRight2, R.id.cmdRight3, R.id.cmdRight4, R.id.cmdRight5).map { game.findViewById<Button>(it) }
        fun pairWith(left: Button) {
            rights.first { it.isShown && left.text.toString() + it.text == (left.tag as VocabWord).word }.performClick()
            idle()
            game.findViewById<View>(R.id.btnCloseVocabImage).performClick()
            idle(1000)
        }
        val paired = lefts.map { left -> left.performClick(); pairWith(left); (left.tag as VocabWord).word }
        game.findViewById<View>(R.id.cmdNext).performClick()
        idle()
        // A left word paired in the first round is tapped after another left button. The other
        // button must return to its blue background, and the tapped one then pairs and hides.
        val again = lefts.first { (it.tag as VocabWord).word in paired }
        val other = lefts.first { it !== again }
        other.performClick()
        again.performClick() // moves the selection
        assertEquals(R.drawable.roundleft_bluebutton, shadowOf(other.background).createdFromResId)
        pairWith(again)
        assertFalse(again.isShown)
    }

    @Test
    fun puzzlePiecesInOrderScoreResetAndNextWord() {
        val game = start(PuzzleGameForm::class.java, fromMenu(R.id.relPuzzle, PuzzleGameForm::class.java))
        // Four slots take four pieces from flowImages; each drop carries its piece number as text.
        val slots = listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3, R.id.btnPic4).map { game.findViewById<ImageButton>(it) }
        assertEquals(4, children(game, R.id.flowImages).size)
        drop(slots[0], "2")
        // Clear must reset the filled slot's tag to -1 and show all four pieces again.
        game.findViewById<View>(R.id.btnClear).performClick()
        assertEquals(-1, slots[0].tag)
        assertEquals(4, children(game, R.id.flowImages).count { it.isShown })

        val w = word(game, "wordItems")
        // Placing piece i in slot i for i = 0 to 3 completes the picture: CORRECT is shown, the
        // word appears and 3 points count. Continue then loads another word with four pieces.
        slots.forEachIndexed { i, slot -> drop(slot, "$i") }
        idle(1000)
        assertEquals("CORRECT", text(game, R.id.txtInfo))
        assertEquals(w.word, text(game, R.id.textWord))
        assertScored(game, 3)
        game.findViewById<View>(R.id.btnContinue).performClick()
        idle()
        assertTrue(word(game, "wordItems") !== w)
        assertEquals(4, children(game, R.id.flowImages).size)
    }

    @Test
    fun puzzlePiecesOutOfOrderDoNotScore() {
        val game = start(PuzzleGameForm::class.java)
        // With pieces 1 and 0 swapped in the first two slots, no points count and Continue stays
        // hidden.
        listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3, R.id.btnPic4).zip(listOf(1, 0, 2, 3)).forEach { (slot, part) ->
            drop(game.findViewById(slot), "$part")
        }
        assertEquals(0, Prefs.getScore(app))
        assertFalse(game.findViewById<View>(R.id.btnContinue).isShown)
    }

    @Test
    fun matrixGameScoresTheHiddenPictureAndContinues() {
        val game = start(MatrixGameForm::class.java, Intent(app, MatrixGameForm::class.java))
        // The item's kind picks the hidden cell: kind 3 hides picture 3 with pic3 as the answer,
        // and kind 4 hides picture 4 with pic4. Both helpers reread the current item on each call.
        fun box(): View { val item = game.field<List<app.vocab.QuizItem>>("data")[game.field("currentIndex")]
            return game.findViewById(if (item.kind == 3) R.id.btnPic3 else R.id.btnPic4) }
        fun answer(): String { val item = game.field<List<app.vocab.QuizItem>>("data")[game.field("currentIndex")]
            return if (item.kind == 3) item.pic3 else item.pic4 }
        val tiles = children(game, R.id.flowImages).map { it.tag.toString() }
        assertEquals(4, tiles.size)
        assertTrue(tiles.contains(answer()))
        drop(box(), answer())
        idle(1000)
        assertEquals("+2", text(game, R.id.txtReward))
        assertScored(game, 2)

        assertTrue(game.findViewById<View>(R.id.btnContinue).isShown)
        // One try per item: a second drop changes nothing.
        drop(box(), children(game, R.id.flowImages).map { it.tag.toString() }.first { it != answer() })
        idle(1000)
        assertEquals("+2", text(game, R.id.txtReward))
        assertEquals(2, Prefs.getScore(app))

        // Continue slides the pane out (300 ms); the next item loads when the slide ends. An
        // animation starts on its first frame, so one long idle only starts it: idle in steps.
        val first = answer()
        game.findViewById<View>(R.id.btnContinue).performClick()
        idleSteps(1000)
        // After the slide the index is 1, and the tiles are that item's answer plus its three
        // choices.
        assertEquals(1, game.field<Int>("currentIndex"))
        assertTrue(answer() != first)
        val next = game.field<List<app.vocab.QuizItem>>("data")[1]
        assertEquals(setOf(answer(), next.choice1, next.choice2, next.choice3), children(game, R.id.flowImages).map { it.tag.toString() }.toSet())
        assertFalse(game.findViewById<View>(R.id.relInfo).isShown || game.findViewById<View>(R.id.btnContinue).isShown)

        // A fresh screen starts at item 0. Dropping its choice1 on the hidden cell earns +0 and
        // leaves the total at 2.
        val other = start(MatrixGameForm::class.java, Intent(app, MatrixGameForm::class.java))
        val item = other.field<List<app.vocab.QuizItem>>("data")[0]
        drop(other.findViewById(if (item.kind == 3) R.id.btnPic3 else R.id.btnPic4), item.choice1)
        idle(1000)
        assertEquals("+0", text(other, R.id.txtReward))
        assertEquals(2, Prefs.getScore(app))
    }

    @Test
    fun matrixFileGivesEveryItemAHiddenCellAndItsPictures() {
        // The item count must equal the file's lines that are neither blank nor start with //.
        // Each named picture must open as images/<name>.png; a missing one throws and fails the
        // test.
        val lines = app.assets.open("files/matrix_game.txt").bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("//") }
        val items = start(MatrixGameForm::class.java, Intent(app, MatrixGameForm::class.java)).field<List<app.vocab.QuizItem>>("data")
        assertEquals(lines.size, items.size)
        for (item in items) {
            assertTrue(item.kind == 3 || item.kind == 4)
            listOf(item.pic1, item.pic2, item.pic3, item.pic4, item.choice1, item.choice2, item.choice3).forEach {
                app.assets.open("images/$it.png").close()
            }
        }
    }

    @Test
    fun wordGameFillsTheSlotsAndScoresTheRightWord() {
        val game = start(WordGameForm::class.java)
        val w = word(game)
        // There is one answer slot per letter, and the letter tiles sit in two containers.
        val slots = children(game, R.id.relAnswer).map { it as TextView }
        assertEquals(w.word.length, slots.size)
        // A wrong letter in a slot goes back to its tile when the slot is tapped.
        val wrong = children(game, R.id.charsContainer1).plus(children(game, R.id.charsContainer2))
            .first { (it as TextView).text.isNotEmpty() && it.text.toString() != w.word.take(1).uppercase() }
        // A tile whose letter is not the word's first is placed in slot 0, and tapping the slot
        // must empty it.
        wrong.performClick()
        slots[0].performClick()
        assertEquals("", slots[0].text.toString())

        // Spelling the word fills the slots in order. The word is stored under key "9" and raises
        // the same bar as the one-picture game.
        tapTiles(game, w.word, R.id.charsContainer1, R.id.charsContainer2)
        assertEquals(w.word.uppercase(), slots.joinToString("") { it.text })
        assertEquals("+5", text(game, R.id.bonusText))
        assertScored(game, 5)
        assertSaved("9", w, R.id.pr1Pic1Word)
    }
}
