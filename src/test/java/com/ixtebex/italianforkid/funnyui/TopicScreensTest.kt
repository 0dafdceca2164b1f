/*
 * Robolectric tests that drive the vocabulary screens from the home screen through the topic grid
 * (FunController), the topic menu (TopicActionsForm), the lessons list, the dictionary and the
 * word list. Before each test, setUp pauses the choreographer, records the data source of every
 * MediaPlayer, and opens StartScreenForm. The tests click a view, pop the Intent it started from
 * the activity's shadow, and start the target activity with that Intent. Progress is seeded
 * through learn, which writes straight to the app database, and the screens started afterwards
 * read it. A language set through Prefs before a screen starts picks that screen's second names.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.wordsForTopic
import com.ixtebex.italianforkid.FunController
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Issue 4: the topic grid, the topic menu, more lessons, the dictionary and the word list. */
@RunWith(RobolectricTestRunner::class)
class TopicScreensTest {

    /**
     * The Robolectric application context, used for Intents, Prefs and the database helpers.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test; plays
     * compares its size before and after a tap.
     */
    private val played = ArrayList<String>()
    private lateinit var home: StartScreenForm

    @Before
    fun setUp() {
        // While the choreographer is paused, frame callbacks run only when the main looper clock
        // moves forward, which idle does.
        ShadowChoreographer.setPaused(true)
        // Registers a default MediaInfo for every data source, so a ShadowMediaPlayer accepts any
        // source, and logs each source as it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it.toString()); ShadowMediaPlayer.MediaInfo() }
        // Every job starts on the home screen, which also puts the bundled database in place.
        home = start(StartScreenForm::class.java)
    }

    /**
     * Moves the paused main looper ahead by ms (100 by default) and runs whatever was posted to
     * fall due in that time, such as dialogs, list refreshes and filtering.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs a tap and checks that it handed a sound to a player. */
    private fun plays(tap: () -> Unit) {
        // Checks only that at least one new source was requested, not which sound it was.
        val before = played.size
        tap()
        assertTrue(played.size > before)
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The controller is
     * returned so that a test can pause, stop and restart the activity later.
     */
    private fun <T : Activity> controller(cls: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { idle() }

    /**
     * By default the Intent has no extras and targets cls itself.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T = controller(cls, intent).get()

    /** Taps a view on the screen and returns the Intent it started, checked against cls. */
    private fun tap(activity: Activity, id: Int, cls: Class<*>): Intent {
        activity.findViewById<View>(id).performClick()
        // nextStartedActivity removes the Intent from the shadow's queue, so repeated taps on one
        // activity each check their own Intent. A click that starts nothing gives null, and the
        // test fails on the next line.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return next
    }

    private fun cellTexts(list: AdapterView<*>, pos: Int, vararg ids: Int): List<String> {
        // getChildAt counts only laid-out children, so the adapter position is shifted by
        // firstVisiblePosition.
        val row = list.getChildAt(pos - list.firstVisiblePosition)
        // A view that is not VISIBLE reads as "". This is how italianShowsNoSecondName sees a
        // hidden subtitle.
        return ids.map { row.findViewById<TextView>(it).let { t -> if (t.visibility == View.VISIBLE) t.text.toString() else "" } }
    }

    /**
     * Calls the list's OnItemClickListener for the child at pos, with the same visible-position
     * shift as cellTexts; the id passed is 0.
     */
    private fun clickItem(list: AdapterView<*>, pos: Int) =
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, 0)

    private fun grid(a: FunController) = a.findViewById<AdapterView<*>>(R.id.gridView)

    /**
     * Reads the adapter rather than the child views, so topics scrolled off screen are included,
     * in adapter order.
     */
    private fun topicsIn(list: AdapterView<*>) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.vocab.TopicItem).topic }

    private fun learn(word: String, topic: String, game: String): Boolean {
        // initDatabase runs first, so getDatabase below is set even when no screen has opened the
        // database yet.
        initDatabase(app)
        // Throws NoSuchElementException if the topic has no word with this Italian text.
        val w = wordsForTopic(app, topic).first { it.italian == word }
        // The topic is stored lowercased. The Boolean comes from addWord: true for a new
        // word/topic/game entry and false for a repeat, as progressCountsPerTopicAndPerGame shows.
        return getDatabase()!!.addWord(w, topic.lowercase(), game)
    }

    // Job 1

    @Test
    fun wordsButtonOpensTheTopicGridWithNamesSearchAndTheTopicMenu() {
        // With Spanish chosen, each cell's second line is the Spanish name, e.g. "Animales".
        Prefs.setLanguage(app, "es")
        val words = start(FunController::class.java, tap(home, R.id.btnVocabList, FunController::class.java))
        val grid = grid(words)
        // Compared as sets: the grid holds exactly the topics whose id is 0, in any order.
        assertEquals(Topic.values().filter { it.id == 0 }.toSet(), topicsIn(grid).toSet())
        val pos = topicsIn(grid).indexOf(Topic.Animals)
        assertEquals(listOf("Animali", "Animales"), cellTexts(grid, pos, R.id.text, R.id.textSub))
        val bar = grid.getChildAt(pos).findViewById<ProgressBar>(R.id.progressBar)
        // 15 * 12 = 180, the same total that loadTopicCounts reports for animals in
        // progressCountsPerTopicAndPerGame.
        assertEquals(15 * 12, bar.max)

        // The first click opens the search field. The second click below closes it and brings back
        // the full list.
        words.findViewById<View>(R.id.btnSearch).performClick()
        words.findViewById<EditText>(R.id.textSearch).setText("ani")
        val found = topicsIn(grid(words))
        assertTrue(Topic.Animals in found)
        assertFalse(Topic.Food in found)
        words.findViewById<View>(R.id.btnSearch).performClick()
        assertEquals(Topic.values().count { it.id == 0 }, grid(words).adapter.count)

        idle()
        plays { clickItem(grid(words), pos) }
        val menu = shadowOf(words).nextStartedActivity
        assertEquals(TopicActionsForm::class.java.name, menu.component!!.className)
        // The menu receives the enum name "Animals" rather than the shown name.
        assertEquals("Animals", menu.getStringExtra("Topic"))
    }

    @Test
    fun italianShowsNoSecondName() {
        Prefs.setLanguage(app, "it")
        // The extra bookmarked=false opens the grid of all topics directly, without going through
        // the home screen.
        val grid = grid(start(FunController::class.java, Intent(app, FunController::class.java).putExtra("bookmarked", false)))
        assertEquals(listOf("Animali", ""), cellTexts(grid, topicsIn(grid).indexOf(Topic.Animals), R.id.text, R.id.textSub))
    }

    // Job 2

    @Test
    fun topicMenuShowsTitleProgressBookmarkAndOpensEveryGameWithTheTopic() {
        // These calls give two Animals words under game "5" and one under game "14".
        learn("cane", "Animals", "5")
        learn("gatto", "Animals", "5")
        learn("cane", "Animals", "14")
        val menu = start(TopicActionsForm::class.java, Intent(app, TopicActionsForm::class.java).putExtra("Topic", "Animals"))
        assertEquals("ANIMALS", menu.findViewById<TextView>(R.id.form_title).text.toString())
        val easy = menu.findViewById<ProgressBar>(R.id.prListeningEasy)
        // 2 of 15 is 13.3%, which the next label shows as "13%".
        assertEquals(listOf(15, 2), listOf(easy.max, easy.progress))
        assertEquals("13%", menu.findViewById<TextView>(R.id.pvListeningEasy).text.toString())
        // Only the single "14" entry can account for this: 1 of 15 is 6.7%, shown rounded as "7%".
        assertEquals("7%", menu.findViewById<TextView>(R.id.pvPronunciation).text.toString())

        menu.findViewById<View>(R.id.btnBookmark).performClick()
        // The bookmark is written to the database as soon as it is clicked.
        assertTrue(getDatabase()!!.isBookmarked("Animals"))

        // Both WordBalloon rows open the same WordBalloonForm.
        val games = mapOf(
            R.id.relDictionary to ObjectListForm::class.java, R.id.relListeningEasy to GameEasyForm::class.java,
            R.id.relListeningMedium to GameMediumForm::class.java, R.id.relListeningHard to GameHardForm::class.java,
            R.id.rel1Pic1Word to WordGameNewForm::class.java, R.id.relVocabQuiz to VocabQuizForm::class.java,
            R.id.relOddOneOut to OddOneOutForm::class.java, R.id.relMathHalves to MatchTheHalvesForm::class.java,
            R.id.relPickAPicture to PicturePickForm::class.java, R.id.relPronunciation to SpeakForm::class.java,
            R.id.relDictation to DictationForm::class.java, R.id.relShuffledWord to ShuffledWordForm::class.java,
            R.id.relHangman to HangmanForm::class.java, R.id.relWordBalloonEasy to WordBalloonForm::class.java,
            R.id.relWordBalloonMedium to WordBalloonForm::class.java, R.id.relWordPicMatch to WordMatchingForm::class.java,
            R.id.relPicMatch to PictureMemoryForm::class.java, R.id.relPuzzle to PuzzleGameForm::class.java,
            R.id.relWordTranslation to WordTranslationQuizForm::class.java, R.id.relSoundMatchEasy to MatchGameForm::class.java,
            R.id.relSoundMatchMedium to MatchGameNewForm::class.java,
        )
        // Every row is tapped on the same menu, and each Intent must carry the topic "Animals".
        for ((row, game) in games) assertEquals("Animals", tap(menu, row, game).getStringExtra("Topic"))
    }

    /** The rows each topic's gates disable, and the language gate. */
    @Test
    fun topicGatesDisableTheirRows() {
        // Rows are found by resource name "rel" + name. Game rows count when they are disabled,
        // while the Dictionary row and row "8" count only when they are GONE. Both kinds go into
        // one set.
        fun disabled(topic: String): Set<String> {
            val menu = start(TopicActionsForm::class.java, Intent(app, TopicActionsForm::class.java).putExtra("Topic", topic))
            val rows = listOf("PickAPicture", "WordTranslation", "1Pic1Word", "Puzzle", "ShuffledWord", "Hangman", "VocabQuiz", "WordBalloonEasy", "OddOneOut")
            return rows.filter { !menu.findViewById<View>(menu.resources.getIdentifier("rel$it", "id", app.packageName)).isEnabled }.toSet() +
                listOf("Dictionary", "8").filter { menu.findViewById<View>(menu.resources.getIdentifier("rel$it", "id", app.packageName)).visibility == View.GONE }
        }
        assertEquals(emptySet<String>(), disabled("Animals"))
        // For the topic "-", the Dictionary row is hidden and OddOneOut is disabled.
        assertEquals(setOf("Dictionary", "OddOneOut"), disabled("-"))
        assertEquals(setOf("PickAPicture", "WordTranslation"), disabled("Easter"))
        assertEquals(setOf("PickAPicture", "WordTranslation"), disabled("DaysOfWeek"))
        assertEquals(setOf("1Pic1Word"), disabled("DailyRoutines"))
        assertEquals(setOf("Puzzle"), disabled("Colors"))
        assertEquals(setOf("PickAPicture", "WordTranslation", "1Pic1Word", "ShuffledWord", "Hangman", "VocabQuiz", "WordBalloonEasy", "8"), disabled("Alphabet"))
        // The language is set after the earlier screens, and only Animals is checked again: in
        // Italian, WordTranslation is disabled as well.
        Prefs.setLanguage(app, "it")
        assertEquals(setOf("WordTranslation"), disabled("Animals"))
    }

    // Job 3 and the bookmark rule

    @Test
    fun bookmarkToggleSavesAndTheBookmarksButtonShowsOnlyThose() {
        val intent = Intent(app, TopicActionsForm::class.java).putExtra("Topic", "Fruits")
        val bookmark = start(TopicActionsForm::class.java, intent).findViewById<View>(R.id.btnBookmark)
        bookmark.performClick()
        start(TopicActionsForm::class.java, Intent(intent).putExtra("Topic", "Colors")).findViewById<View>(R.id.btnBookmark).performClick()
        val again = start(TopicActionsForm::class.java, intent).findViewById<View>(R.id.btnBookmark)
        // The saved state is kept in the button's tag, and 1 means bookmarked.
        assertEquals(1, again.tag)
        val bookmarks = start(FunController::class.java, tap(home, R.id.btnBookmarks, FunController::class.java))
        // Colors comes before Fruits even though Fruits was bookmarked first, so this list is not
        // in the order of bookmarking.
        assertEquals(listOf(Topic.Colors, Topic.Fruits), topicsIn(grid(bookmarks)))

        // The button still belongs to a live activity, so clicking it removes the Fruits bookmark.
        again.performClick()
        assertFalse(getDatabase()!!.isBookmarked("Fruits"))
        assertEquals(listOf("Colors"), getDatabase()!!.loadBookmarkTopics().map { it.name })
    }

    // Job 4

    @Test
    fun moreLessonsListsTheLessonsAndOpensThem() {
        Prefs.setLanguage(app, "fr")
        // One Fairy Tales word under game "5" gives the progress of 1 checked below.
        learn("drago", "FairyTales", "5")
        val fromGrid = start(FunController::class.java, Intent(app, FunController::class.java).putExtra("bookmarked", false))
        // The grid's More Lessons row and the home screen's button must both open CuteLessonsForm.
        tap(fromGrid, R.id.relMoreLessons, CuteLessonsForm::class.java)
        val lessons = start(CuteLessonsForm::class.java, tap(home, R.id.btnVocabListMore, CuteLessonsForm::class.java))
        val list = lessons.findViewById<AdapterView<*>>(R.id.lstList)
        assertEquals(13, list.adapter.count)
        // getView builds row 4 directly, so the check does not depend on which rows are laid out.
        val fairyTales = list.adapter.getView(4, null, list)
        assertEquals(listOf("Fiabe", "Contes de fées"), listOf(R.id.txtTitle, R.id.txtSubtitle).map { fairyTales.findViewById<TextView>(it).text.toString() })
        assertEquals(1, fairyTales.findViewById<ProgressBar>(R.id.progressBar).progress)
        // The row at position 1 hides its progress bar while still taking up its space.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById<View>(R.id.progressBar).visibility)

        clickItem(list, 4)
        val menu = shadowOf(lessons).nextStartedActivity
        assertEquals(TopicActionsForm::class.java.name, menu.component!!.className)
        assertEquals("FairyTales", menu.getStringExtra("Topic"))
        // Unlike the topic rows, the first entry opens MatrixGameForm.
        clickItem(list, 0)
        assertEquals(MatrixGameForm::class.java.name, shadowOf(lessons).nextStartedActivity.component!!.className)
    }

    // Job 5

    @Test
    fun dictionaryShowsWordsPlaysThemAndFollowsTheLanguageChosen() {
        Prefs.setLanguage(app, "en")
        // PartsOfHorse shows the large-image panel; Animals, opened at the end of this test, hides
        // it.
        val menu = start(TopicActionsForm::class.java, Intent(app, TopicActionsForm::class.java).putExtra("Topic", "PartsOfHorse"))
        val dictionary = start(ObjectListForm::class.java, tap(menu, R.id.relDictionary, ObjectListForm::class.java))
        assertEquals(View.VISIBLE, dictionary.findViewById<View>(R.id.relLargeImage).visibility)
        plays { dictionary.findViewById<View>(R.id.imgLarge).performClick() }

        val grid = dictionary.findViewById<AdapterView<*>>(R.id.gridView)
        val first = grid.adapter.getItem(0) as VocabWord
        // With English chosen, each cell shows the Italian word above its English translation.
        assertEquals(listOf(first.italian, first.english), cellTexts(grid, 0, R.id.text, R.id.textSub))
        plays { clickItem(grid, 0) }

        dictionary.findViewById<View>(R.id.txtLanguage).performClick()
        // Gives the posted dialog time to appear before its views are searched.
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        viewWithText(dialog.window!!.decorView, "German (Deutsch)")!!.performClick()
        // The label and the grid refresh through posted work, hence the idle calls before each
        // check.
        idle()
        assertEquals("German", dictionary.findViewById<TextView>(R.id.txtLanguage).text.toString())
        idle()
        assertEquals(listOf(first.italian, first.german), cellTexts(grid, 0, R.id.text, R.id.textSub))
        // Without this, the check above could pass on a word whose German and English forms are
        // the same.
        assertTrue(first.german.isNotEmpty() && first.german != first.english)

        val animals = start(ObjectListForm::class.java, Intent(app, ObjectListForm::class.java).putExtra("Topic", "Animals"))
        assertEquals(View.GONE, animals.findViewById<View>(R.id.relLargeImage).visibility)
    }

    /**
     * Searches depth-first and returns the first TextView whose text matches exactly, or null if
     * none does.
     */
    private fun viewWithText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) viewWithText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    // Job 6

    @Test
    fun allWordsListsEveryWordSortedWithSearchListenAndPicture() {
        Prefs.setLanguage(app, "pt")
        val screen = start(WordListActivity::class.java, tap(home, R.id.allwords, WordListActivity::class.java))
        val list = screen.findViewById<AdapterView<*>>(R.id.lstList)
        val all = (0 until list.adapter.count).map { list.adapter.getItem(it) as VocabWord }
        for (topic in listOf("Animals", "Fruits", "Winter"))
            // Each word of the three topics must appear with that topic, so the same Italian word
            // can be listed once for each topic it belongs to.
            assertTrue(wordsForTopic(app, topic).all { w -> all.any { it.italian == w.italian && it.topic == topic } })
        // The list is sorted by the Italian word, ignoring case.
        assertEquals(all.map { it.italian.lowercase() }.sorted(), all.map { it.italian.lowercase() })

        screen.findViewById<EditText>(R.id.txtSearch).setText("cavall")
        idle()
        val found = (0 until list.adapter.count).map { list.adapter.getItem(it) as VocabWord }
        // The filter matches a substring of the lowercased Italian word. The message lists the
        // words found, in case the check fails.
        assertTrue(found.map { it.italian }.toString(), found.size in 2..10 && found.all { "cavall" in it.italian.lowercase() })
        val horse = found.first { it.italian == "cavallo" }
        val pos = found.indexOf(horse)
        // The third column shows the translation in the chosen language, "cavalo" in Portuguese,
        // and the second column shows the topic's Portuguese name.
        assertEquals(listOf("cavallo", Topic.valueOf(horse.topic).portuguese(), "cavalo"), cellTexts(list, pos, R.id.word, R.id.topic, R.id.phonic))

        plays { list.getChildAt(pos).findViewById<View>(R.id.imgListen).performClick() }
        list.getChildAt(pos).findViewById<View>(R.id.imgImage).performClick()
        idle()
        // Tapping the picture opens a dialog that has an OK button.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogButtonOK) != null)

        screen.findViewById<View>(R.id.clearbutton).performClick()
        // Clearing the search brings back every word.
        assertEquals(all.size, list.adapter.count)
    }

    // Job 7 and the progress counts

    @Test
    fun aWordLearnedInAGameRaisesTheBarsWhenTheUserComesBack() {
        // Both screens are built before the word is learned, then stopped, so any new counts can
        // only come from restarting and resuming them.
        val grid = controller(FunController::class.java, Intent(app, FunController::class.java).putExtra("bookmarked", false))
        val menu = controller(TopicActionsForm::class.java, Intent(app, TopicActionsForm::class.java).putExtra("Topic", "Animals"))
        grid.pause().stop()
        menu.pause().stop()
        learn("cane", "Animals", "6")
        grid.restart().resume()
        menu.restart().resume()
        idle()
        val cells = grid(grid.get())
        val bar = cells.getChildAt(topicsIn(cells).indexOf(Topic.Animals)).findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(1, bar.progress)
        // A word under game "6" counts towards the menu's medium listening bar.
        assertEquals(1, menu.get().findViewById<ProgressBar>(R.id.prListeningMedium).progress)
    }

    @Test
    fun progressCountsPerTopicAndPerGame() {
        assertTrue(learn("cane", "Animals", "5"))
        // Adding the same word, topic and game again returns false, and the word is not counted
        // twice.
        assertFalse(learn("cane", "Animals", "5"))
        learn("gatto", "Animals", "10")
        learn("mela", "Fruits", "5")
        val db = getDatabase()!!
        val counts = db.loadTopicCounts(app, 0)
        assertEquals(Topic.values().count { it.id == 0 }, counts.size)
        // Animals counts 2: cane under "5" and gatto under "10". Its total is 180, and the map's
        // keys are lowercase topic names.
        assertEquals(listOf(180, 2), counts["animals"]!!.let { listOf(it.total, it.progress) })
        assertEquals(1, counts["fruits"]!!.progress)
        assertEquals(0, counts["food"]!!.progress)
        // Passing 1 gives a separate map, with one entry for each topic whose id is 1.
        assertEquals(Topic.values().count { it.id == 1 }, db.loadTopicCounts(app, 1).size)
        val games = db.loadTopicProgress("animals")
        // Game "6" has no Animals word yet, but the map still holds 0 for it rather than no entry.
        assertEquals(listOf(1, 1, 0), listOf(games["5"], games["10"], games["6"]))
    }
}
