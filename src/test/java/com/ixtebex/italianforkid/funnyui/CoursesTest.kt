/*
 * Plays the alphabet, vocabulary, preschool and expression courses end to end under Robolectric,
 * from the home screen through each lesson's activities and back to its map. Each step reads the
 * Intent the current activity recorded with next(), checks its target and course extras, and
 * starts that activity from the same Intent; the game helpers then play it as a child would. Prefs
 * and the database persist from activity to activity within a test, so the closing checks on
 * score, gifts, level progress, stickers and map backgrounds read what the games before them
 * saved. Time passes only through idle and idleSteps, because frames are paused before each test.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.vocab.Prefs
import app.vocab.getDatabase
import app.vocab.loadCourseWords
import app.vocab.loadExpressionCourse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The three courses, from their maps through a lesson and back. */
@RunWith(RobolectricTestRunner::class)
class CoursesTest {

    /**
     * The application context, used to build Intents and to load course words the way the lessons
     * do.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pauseFrames() {
        // With frames paused, the looper clock alone drives animations, so every wait below is an
        // explicit idle.
        ShadowChoreographer.setPaused(true)
        // Each media file reports a 100 ms length and no preparation delay, so sounds that gate a
        // step end within the idles the tests already use.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    /**
     * Like firstOrNull, but a missing element fails with an AssertionError naming what was
     * searched for, rather than with a bare null.
     */
    private fun <T> List<T>.one(what: String, p: (T) -> Boolean): T = firstOrNull(p) ?: throw AssertionError(what)

    /**
     * A single looper step of ms, so an animation started during it only begins on the frame that
     * this step draws; longer chained waits use idleSteps.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        // setup() takes the activity through create, start and resume, and the 100 ms idle after
        // it lets posted work run before the test reads any view.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    private fun next(activity: Activity, cls: Class<*>): Intent {
        // Each call consumes one recorded launch, so every next() must match one launch, in the
        // order the activities started them.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    /**
     * Flattens the tree depth first, the root before its children, into one list, so a search
     * returns the first match in layout order.
     */
    private fun views(view: View, out: MutableList<View> = ArrayList()): List<View> {
        out.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i), out)
        return out
    }

    /**
     * The tag is compared by equals against a boxed Int. A view with id btnExplainerContinue never
     * matches, whatever its tag, and one() fails if no view qualifies.
     */
    private fun tagged(a: Activity, cls: Class<*>, tag: Int) =
        views(a.window.decorView).one("$cls tagged $tag") { cls.isInstance(it) && it.tag == tag && it.id != R.id.btnExplainerContinue }

    /**
     * Joins the texts of every TextView in the latest dialog with "|", so contains() finds a
     * message in whichever view shows it.
     */
    private fun dialogText() = views(ShadowDialog.getLatestDialog().window!!.decorView)
        .filterIsInstance<TextView>().joinToString("|") { it.text.toString() }

    /**
     * The drawable resource the background was inflated from, which lets a map button's state be
     * compared with R.drawable ids.
     */
    private fun bgRes(v: View) = shadowOf(v.background).createdFromResId

    /**
     * Checks the extras a game gets in course mode. A null level skips the level check, and the -1
     * defaults make a missing extra fail its assertEquals.
     */
    private fun courseExtras(i: Intent, level: Int?, id: Int) {
        assertTrue(i.getBooleanExtra("called_from_course", false))
        if (level != null) assertEquals(level, i.getIntExtra("level", -1))
        assertEquals(id, i.getIntExtra("course_id", -1))
        assertTrue(i.getStringExtra("course_title")!!.isNotEmpty())
    }

    @Test
    fun alphabetLessonFromMapToCongratsPassesTheLetterAndOpensTheNext() {
        val home = start(StartScreenForm::class.java)
        home.findViewById<View>(R.id.btnABCCourse).performClick()
        val map = start(ABCMapForm::class.java, next(home, ABCMapForm::class.java))
        // Lesson 3 is tried while lesson 'A' is still unpassed, so it only opens a dialog pointing
        // back to 'A'; lesson 1 then launches the scenes at level 1.
        tagged(map, Button::class.java, 3).performClick()
        assertTrue(dialogText().contains("Please choose lesson 'A' to continue."))
        tagged(map, Button::class.java, 1).performClick()
        val toScenes = next(map, ABCScenesForm::class.java)
        assertEquals(1, toScenes.getIntExtra("level", 0))

        val s = start(ABCScenesForm::class.java, toScenes)
        // The lesson's letter comes from the "character" extra; the title shows it lowercase, and
        // later prompts show it upper or lower case.
        val letter = toScenes.getStringExtra("character")!!
        assertEquals("Letter '" + letter.lowercase() + "'", s.findViewById<TextView>(R.id.form_title).text.toString())
        // The scenes go on when their animations end. The paused frame clock draws a frame only when
        // the looper clock steps, and one long idle with nothing else due steps it once: an animation
        // started then only begins on that frame. So time goes in 100 ms steps, as on a device.
        fun shown(id: Int) = s.findViewById<View>(id).visibility == View.VISIBLE
        fun text(id: Int) = s.findViewById<TextView>(id).text.toString()
        fun tap(id: Int) = s.findViewById<View>(id).performClick()
        // The review: the two letters, the audio button and then Continue, one after another.
        assertTrue(!shown(R.id.btnContinueReview))
        // Long enough for the review's chained animations (two letters, the audio button, then
        // Continue) to finish in 100 ms steps.
        idleSteps(3300)
        assertEquals(letter.uppercase() + letter.lowercase(), text(R.id.txtReviewText1) + text(R.id.txtReviewText2))
        assertTrue(shown(R.id.btnContinueReview))
        tap(R.id.btnContinueReview)

        // Tap on the letter: five buttons, one at a time; a second tap on one zooming away counts nothing.
        assertEquals("TAP ON '" + letter.uppercase() + "'", text(R.id.text_info_1))
        val letters = listOf(R.id.btnChar1, R.id.btnChar2, R.id.btnChar3, R.id.btnChar4, R.id.btnChar5)
        val tapped = HashSet<Int>()
        repeat(5) {
            assertTrue(!shown(R.id.btnContinue1))
            // single() fails when no button or more than one button is shown, which proves the
            // five appear one at a time.
            val button = letters.filter { shown(it) }.single()
            assertEquals(letter.uppercase(), text(button))
            tap(button); tap(button)
            tapped.add(button)
            idleSteps(1100)
        }
        // Five distinct ids after five rounds shows that each round moved on to a new button and
        // that the second tap did not skip one.
        assertEquals(5, tapped.size)
        assertTrue(shown(R.id.btnContinue1))
        tap(R.id.btnContinue1)

        // Find the chest: six finds, each dealing four fresh chests; a wrong chest only says so.
        val chests = listOf(R.id.btnScene2Box1 to R.id.text_box_1, R.id.btnScene2Box2 to R.id.text_box_2,
            R.id.btnScene2Box3 to R.id.text_box_3, R.id.btnScene2Box4 to R.id.text_box_4)
        repeat(6) { find ->
            idleSteps(1700)
            assertEquals("FIND THE CHEST '" + letter.lowercase() + "'", text(R.id.text_info_2))
            assertTrue(chests.all { shown(it.first) && shown(it.second) })
            // Only the first find also tries a wrong chest, which must leave the same find open
            // with its message.
            if (find == 0) {
                // Picks the first chest whose label is not the letter.
                tap(chests.first { text(it.second) != letter.lowercase() }.first)
                idleSteps(1800)
                assertEquals("WRONG - TRY AGAIN", text(R.id.text_info_2))
            }
            tap(chests.one("chest '$letter'") { text(it.second) == letter.lowercase() }.first)
            idleSteps(1800)
            // Finds 0 to 4 end in one of the praise words, then a 2 s pause while fresh chests are
            // dealt; the sixth find ends in COMPLETED instead.
            if (find < 5) {
                assertTrue(text(R.id.text_info_2) in listOf("AMAZING", "WELL-DONE", "CORRECT", "GOOD", "AWESOME", "NICE", "WONDERFUL"))
                idleSteps(2000)
            }
        }
        assertEquals("COMPLETED", text(R.id.text_info_2))
        idleSteps(3000)
        assertTrue(shown(R.id.btnContinue2))
        tap(R.id.btnContinue2)
        idle(500)

        // Find the letter on the grid: seven finds save the level.
        val grid = s.findViewById<GridView>(R.id.gridScene4)
        // Only the cells on screen exist as child views, so the loop moves the selection by 5
        // positions at a time and taps each lowercase letter cell it sees whose text is not
        // yellow, which keeps a cell met again after scrolling from being tapped twice.
        for (pos in 0 until grid.count step 5) {
            grid.setSelection(pos); idle(200)
            views(grid).filterIsInstance<TextView>().filter { it.text.toString() == letter.lowercase() && it.currentTextColor != android.graphics.Color.YELLOW }
                .forEach { it.performClick(); idle(100) }
        }
        assertEquals("COMPLETED", text(R.id.text_info_4))
        // The level is already saved once the grid is completed, before the gift box and the
        // congratulations screen.
        assertEquals(1, Prefs.getCurrentLevel(s))
        idleSteps(3100)
        assertTrue(shown(R.id.btnContinue4))
        tap(R.id.btnContinue4)

        // The gift box: points, and its sticker put in the sticker book.
        val before = Prefs.getScore(s)
        tap(R.id.btnGiftBox1)
        // A single gift adds between 30 and 60 points.
        assertTrue(Prefs.getScore(s) - before in 30..60)
        // Each test starts with fresh app state, so exactly one sticker type with a count of 1
        // must now be in the book.
        val stickers = getDatabase()!!.loadStickerCounts()
        assertEquals(1, stickers.size)
        assertTrue(stickers[0].id in 1..36 && stickers[0].count == 1)
        idleSteps(2500)
        assertTrue(shown(R.id.btnContinueReward))
        tap(R.id.btnContinueReward)
        val toCongrats = next(s, CongratCompletionForm::class.java)
        val congrats = start(CongratCompletionForm::class.java, toCongrats)
        assertEquals("+60", congrats.findViewById<TextView>(R.id.bonusText).text.toString())

        // Started without extras: lesson 1 now has the passed background, lesson 2 the normal one
        // and opens at level 2, and lesson 3 still points to 'B'.
        val again = start(ABCMapForm::class.java)
        assertEquals(R.drawable.abc_button_bgr_passed, bgRes(tagged(again, Button::class.java, 1)))
        assertEquals(R.drawable.abc_button_bgr, bgRes(tagged(again, Button::class.java, 2)))
        tagged(again, Button::class.java, 2).performClick()
        assertEquals(2, next(again, ABCScenesForm::class.java).getIntExtra("level", 0))
        tagged(again, Button::class.java, 3).performClick()
        assertTrue(dialogText().contains("Please choose lesson 'B' to continue."))
    }

    private fun row(a: Activity, cls: Class<*>, tag: Int): View {
        val v = tagged(a, cls, tag)
        var p = v.parent as View
        // Climbs from the tagged view to the ancestor whose parent is the ListView, which is the
        // map row holding that lesson's other views.
        while (p.parent !is ListView) p = p.parent as View
        return p
    }

    /** Starts the lesson's next game with the Intent [from] sent, once its course extras (lesson 1) are checked. */
    private fun <T : Activity> game(from: Activity, cls: Class<T>, level: Int?): T {
        val sent = next(from, cls)
        courseExtras(sent, level, 1)
        return start(cls, sent)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun vocabLessonFromMapToCongratsPassesTheLessonAndOpensTheNext() {
        val home = start(StartScreenForm::class.java)
        home.findViewById<View>(R.id.btnVocabCourse).performClick()
        val map = start(VocabMapForm::class.java, next(home, VocabMapForm::class.java))
        tagged(map, ImageButton::class.java, 3).performClick()
        assertTrue(dialogText().contains("Please choose lesson 'Colors (1)' to continue."))
        // Vocabulary lessons run at level 2, with course_id 1 and the title shown in the lock
        // dialog.
        tagged(map, ImageButton::class.java, 1).performClick()
        val toReview = next(map, ReviewWordsForm::class.java)
        assertEquals(2, toReview.getIntExtra("level", 0))
        assertEquals(1, toReview.getIntExtra("course_id", 0))
        assertEquals("Colors (1)", toReview.getStringExtra("course_title"))

        val review = start(ReviewWordsForm::class.java, toReview)
        val list = review.findViewById<ListView>(R.id.listWords)
        // Gives the list time to lay out its rows before the first row is read.
        idle(300)
        val words = loadCourseWords(app, 1)
        assertEquals(words.size, list.adapter.count)
        assertEquals(words[0].word, list.getChildAt(0).findViewById<TextView>(R.id.txtForeign).text.toString())
        review.findViewById<View>(R.id.btnContinue).performClick()

        // The lesson's games, each started with the Intent the one before sent, played to its pass.
        val pick = game(review, PicturePickForm::class.java, 2)
        pickPictures(pick, words.size, words.size)
        goOn(pick)
        val listening = game(pick, GameMediumForm::class.java, 2)
        listen(listening, 4, words.size, words.size)
        goOn(listening)
        // The spelling and shuffled-word games are handed no level; they read none.
        val spelling = game(listening, WordGameNewForm::class.java, null)
        spell(spelling, words)
        val shuffled = game(spelling, ShuffledWordForm::class.java, null)
        unshuffle(shuffled, words, 3) // the course takes max(2, 40% of the words) + 1 of them
        // This message is checked before goOn, while the result is still on screen.
        assertEquals("WELL-DONE", text(shuffled, R.id.textLargeMsg))
        goOn(shuffled)
        val cards = game(shuffled, MatchGameNewForm::class.java, 2)
        pairCards(cards)
        // The card game's result uses nextWord as its button, not btnCourseNext.
        goOn(cards, R.id.nextWord)
        val halves = game(cards, MatchTheHalvesForm::class.java, 2)
        matchHalves(halves)
        goOn(halves)
        val puzzle = game(halves, PuzzleGameForm::class.java, 2)
        val gifts = Prefs.getGifts(puzzle)
        val score = Prefs.getScore(puzzle)
        solvePuzzle(puzzle)
        assertEquals("AWESOME", text(puzzle, R.id.textLargeMsg))
        // The puzzle's own 3 points plus the 180-point lesson bonus, which the congratulations
        // screen also shows as "+180".
        assertEquals(score + 3 + 180, Prefs.getScore(puzzle))
        assertEquals(gifts + 1, Prefs.getGifts(puzzle))
        // Only the level-two progress counter moves, since this chain ran at level 2.
        assertEquals(1, Prefs.getLevelTwoProgress(puzzle))
        assertEquals(0, Prefs.getLevelOneProgress(puzzle))
        puzzle.findViewById<View>(R.id.btnGifts).performClick()
        // Consumes the sticker-book launch, so the next() after goOn finds the congratulations
        // screen.
        next(puzzle, GetStickersForm::class.java)
        goOn(puzzle)
        val congrats = start(CongratCompletionForm::class.java, next(puzzle, CongratCompletionForm::class.java))
        assertEquals("+180", congrats.findViewById<TextView>(R.id.bonusText).text.toString())

        // With the "level" extra set to 2, row 1 shows its left half passed, its right half normal
        // and the right arrow visible; lesson 2 opens course 2, and lesson 3 stays locked.
        val again = start(VocabMapForm::class.java, Intent(app, VocabMapForm::class.java).putExtra("level", 2))
        val first = row(again, ImageButton::class.java, 1)
        assertEquals(R.drawable.vocab_course_passed_item_bgr, bgRes(first.findViewById(R.id.relLeftText)))
        assertEquals(R.drawable.vocab_course_item_bgr, bgRes(first.findViewById(R.id.relRightText)))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.right_arrow).visibility)
        tagged(again, ImageButton::class.java, 2).performClick()
        assertEquals(2, next(again, ReviewWordsForm::class.java).getIntExtra("course_id", 0))
        tagged(again, ImageButton::class.java, 3).performClick()
        assertTrue(dialogText().contains("Please choose lesson 'Colors (2)' to continue."))
    }

    @Test
    fun preschoolLessonPlaysItsChainAtLevelOne() {
        val home = start(StartScreenForm::class.java)
        home.findViewById<View>(R.id.btnPreschool).performClick()
        val map = start(VocabMapForm::class.java, next(home, VocabMapForm::class.java))
        tagged(map, ImageButton::class.java, 1).performClick()
        val review = start(ReviewWordsForm::class.java, next(map, ReviewWordsForm::class.java))
        review.findViewById<View>(R.id.btnContinue).performClick()
        val words = loadCourseWords(app, 1)

        val easy = game(review, GameEasyForm::class.java, 1)
        listen(easy, 3, words.size, words.size)
        goOn(easy)
        val medium = game(easy, GameMediumForm::class.java, 1)
        listen(medium, 4, words.size, 3) // three right rounds pass
        assertEquals("WELL-DONE", text(medium, R.id.textLargeMsg))
        goOn(medium)
        val cards = game(medium, MatchGameNewForm::class.java, 1)
        pairCards(cards)
        goOn(cards, R.id.nextWord)
        val halves = game(cards, MatchTheHalvesForm::class.java, 1)
        matchHalves(halves)
        goOn(halves)
        val puzzle = game(halves, PuzzleGameForm::class.java, 1)
        val score = Prefs.getScore(puzzle)
        solvePuzzle(puzzle)
        // 3 for the puzzle plus the 100-point level-one bonus, so level-one progress reaches 1 and
        // level-two progress stays 0.
        assertEquals(score + 3 + 100, Prefs.getScore(puzzle))
        assertEquals(1, Prefs.getLevelOneProgress(puzzle))
        assertEquals(0, Prefs.getLevelTwoProgress(puzzle))
        goOn(puzzle)
        val congrats = start(CongratCompletionForm::class.java, next(puzzle, CongratCompletionForm::class.java))
        assertEquals("+100", congrats.findViewById<TextView>(R.id.bonusText).text.toString())
        val again = start(VocabMapForm::class.java, Intent(app, VocabMapForm::class.java).putExtra("level", 1))
        assertEquals(R.drawable.vocab_course_passed_item_bgr, bgRes(row(again, ImageButton::class.java, 1).findViewById(R.id.relLeftText)))
    }

    @Test
    fun expressionLessonFromHomeIsTickedOnTheMapOnceFinished() {
        val home = start(StartScreenForm::class.java)
        home.findViewById<View>(R.id.btnExpressionCourse).performClick()
        val map = start(ExpressionMapForm::class.java, next(home, ExpressionMapForm::class.java))
        // Row 1's tick starts hidden, before the lesson is done.
        assertEquals(View.INVISIBLE, row(map, View::class.java, 1).findViewById<View>(R.id.imgTick).visibility)
        tagged(map, View::class.java, 1).performClick()
        val toReview = next(map, ReviewExpressionsForm::class.java)
        assertEquals(1, toReview.getIntExtra("course_id", 0))

        val review = start(ReviewExpressionsForm::class.java, toReview)
        idle(300)
        val list = review.findViewById<ListView>(R.id.listExpressions)
        val items = loadExpressionCourse(app, 1)
        assertEquals(items.size, list.adapter.count)
        assertEquals(items[0].italian, list.getChildAt(0).findViewById<TextView>(R.id.txtForeign).text.toString())
        list.performItemClick(list.getChildAt(0), 0, 0)
        review.findViewById<View>(R.id.btnContinue).performClick()
        // The review finishes itself rather than starting another activity, and it records lesson
        // 1 as the current lesson.
        assertTrue(review.isFinishing)
        assertEquals(1, Prefs.getCurrentLesson(review))

        val again = start(ExpressionMapForm::class.java)
        // Only the finished lesson's row shows its tick.
        assertEquals(View.VISIBLE, row(again, View::class.java, 1).findViewById<View>(R.id.imgTick).visibility)
        assertEquals(View.INVISIBLE, row(again, View::class.java, 2).findViewById<View>(R.id.imgTick).visibility)
    }
}
