/*
 * Exercises the app.vocab helpers under Robolectric: word-file parsing, topic word lists, country
 * quizzes, the learning database, preferences, the question picker, and font and image-loader
 * lookups. Several tests build a temporary asset set with withAssets, so each reads only the files
 * it lists. The database test instead copies the bundled data.db into filesDir before
 * initDatabase. The expected values pin down rules the screens depend on, such as one stored row
 * per word, topic and game, and how play-time counts turn into hours.
 */
package app.vocab

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Typeface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The core rules (issue 2, item 6), run through the real code under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * The Robolectric application, used where the bundled assets or real preferences are wanted.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /** A context whose assets are the given files (paths under assets/), packed in a zip. */
    private fun withAssets(files: Map<String, String>): Context {
        // The files are packed into a temporary zip under an assets/ prefix, so addAssetPath can
        // load it like a package.
        val zip = File.createTempFile("assets", ".apk")
        ZipOutputStream(zip.outputStream()).use { z ->
            files.forEach { (name, text) -> z.putNextEntry(ZipEntry("assets/$name")); z.write(text.toByteArray()); z.closeEntry() }
        }
        // AssetManager's constructor and addAssetPath are not public API, so both are reached by
        // reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, zip.path)
        // Only getAssets is overridden; every other call goes to the application context.
        return object : ContextWrapper(app) { override fun getAssets() = assets }
    }

    /**
     * Sample word file. Lines starting with // are comments even when indented, blank lines are
     * skipped, fields are split on |, and an optional fifth field holds key=value translations
     * joined by &.
     */
    private val animals = """
        // word|english|image|audio|translations
        il gatto | cat | cat | gatto
          // an indented comment

        il cane|dog|dog|cane|pl=pies&ES= perro
        la mucca|cow||mucca
    """.trimIndent()

    @Test fun parserReadsFieldsTranslationsAndSkipsComments() {
        val words = loadWordsFromAssets(withAssets(mapOf("data/animals.txt" to animals, "audio/cane.mp3" to "x")), "animals.txt", "Animals")
        // Fields are trimmed, so " il gatto " loads as il gatto.
        assertEquals(listOf("il gatto", "il cane"), words.map { it.word }) // file order; no picture, no word
        val dog = words[1]
        assertEquals("dog", dog.english)
        assertEquals("dog", dog.imageName)
        assertEquals("cane", dog.audioName)
        assertEquals("Animals", dog.topic)
        assertEquals("pies", dog.polish)
        assertEquals(" perro", dog.spanish) // keys ignore case; values are not trimmed
        // A language missing from the translations reads as an empty string.
        assertEquals("", dog.french)
        assertEquals("il cane", dog.italian)
        // Audio counts as present when audio/<audio>.mp3 exists among the assets; this test
        // supplies cane.mp3 only.
        assertFalse(dog.isAudioMissing)
        assertTrue(words[0].isAudioMissing) // no audio/gatto.mp3
    }

    @Test(expected = IndexOutOfBoundsException::class)
    fun aLineWithFewerThanFourFieldsFailsTheLoad() {
        // The second line has two fields, and the load throws instead of skipping it.
        loadWordsFromAssets(withAssets(mapOf("data/bad.txt" to "il cane|dog|dog|cane\nil gatto|cat")), "bad.txt", "Animals")
    }

    @Test fun wordsForTopicReadsTheTopicFileAndSortsByWord() {
        // Asking for "animals" reads the file fileForTopic gives for "Animals", and the result
        // comes back sorted by word.
        val words = wordsForTopic(withAssets(mapOf("data/" + fileForTopic("Animals") to animals)), "animals")
        assertEquals(listOf("il cane", "il gatto"), words.map { it.word })
        assertEquals(0, wordsForTopic(app, "PairOfPictures").size) // a topic without a word list
    }

    @Test fun aRandomWordComesFromATopicWithWords() {
        // Repeated so that an occasional null pick would very likely show.
        repeat(200) { assertNotNull(pickRandomWord(app, "animals", ArrayList())) }
    }

    @Test fun wordsForAllTopicsCombinesTheTopicsSorted() {
        // Every Topic gets a one-line file named after itself, which shows which topics "-"
        // combines.
        val files = Topic.values().associate { "data/" + fileForTopic(it.name) to "w ${it.name}|en|img|aud" }
        val all = wordsForTopic(withAssets(files), "-")
        val words = all.map { it.word }
        assertTrue("w Numbers" in words && "w Toys" in words && "w Alphabet" !in words)
        // The combined list is ordered case-insensitively by word, and each word keeps the topic
        // it came from.
        assertEquals(words.sortedBy { it.lowercase() }, words)
        assertEquals("Toys", all.first { it.word == "w Toys" }.topic)
    }

    @Test fun countryQuizzesSkipLinesOfSpaces() {
        // The line of spaces is skipped; the third field of a quiz line is its correct answer.
        val quizzes = loadCountryQuizzes(withAssets(mapOf("data/countries/country_quizzes_shuffled.txt" to "Italia|Roma è ...|Roma|Milano|Napoli|Pisa\n   \n")))
        assertEquals(listOf("Roma"), quizzes.map { it.correctAnswer })
    }

    @Test fun learningDatabaseOnTheBundledFile() {
        // Puts a copy of the bundled files/data.db in filesDir before initDatabase runs.
        app.assets.open("files/data.db").use { input -> File(app.filesDir, "data.db").outputStream().use { input.copyTo(it) } }
        initDatabase(app)
        val db = getDatabase()!!
        // The word has mixed case and a trailing space; loadWords below returns il cane.
        val dog = VocabWord(app, "Il Cane ", "dog", "dog", "cane").apply { topic = "Animals" }
        assertTrue(db.addWord(dog, "animals", "5"))
        assertFalse(db.addWord(dog, "animals", "5")) // one row per word, topic and game
        assertTrue(db.addWord(dog, "-", "6")) // "-": the word's own topic, lower-cased
        assertEquals(1, db.countWords("5", "animals"))
        assertEquals(listOf("il cane"), db.loadWords("animals", "6"))
        val progress = db.loadTopicProgress("animals")
        // One entry per game of the topic (12 for animals), with 0 for games never played.
        assertEquals(12, progress.size)
        assertEquals(1, progress["5"])
        assertEquals(0, progress["10"])

        db.addWord(VocabWord(app, "la luna", "moon", "moon", "luna"), "solarsystem", "9")
        // Only topics with id 1 get a two-entry file, and counts hold one entry per such topic.
        val lessons = Topic.values().filter { it.id == 1 }.associate { "data/" + fileForTopic(it.name) to "a|a|a|a\nb|b|b|b" }
        val counts = db.loadTopicCounts(withAssets(lessons), 1)
        assertEquals(lessons.size, counts.size)
        assertEquals(2 * 12, counts["solarsystem"]!!.total) // entries x games of the topic
        assertEquals(1, counts["solarsystem"]!!.progress)
        // dailyroutines has 11 games, so 2 entries give 22.
        assertEquals(2 * 11, counts["dailyroutines"]!!.total)
        val alphabet = db.loadTopicCounts(withAssets(mapOf("data/alphabet.txt" to "a|a|a|a")), 2) // a category of one topic
        assertEquals(5, alphabet["alphabet"]!!.total)

        assertTrue(db.setBookmark("Animals", true))
        assertTrue(db.isBookmarked("Animals"))
        assertEquals(listOf("Animals"), db.loadBookmarkTopics().map { it.name })
        db.setBookmark("Animals", false)
        assertFalse(db.isBookmarked("Animals"))

        // The tables are created before use. Two increments of sticker 3 give one row with count
        // 2.
        db.createStickersTable()
        db.incrementSticker(3)
        db.incrementSticker(3)
        assertEquals(listOf(3 to 2), db.loadStickerCounts().map { it.id to it.count })
        db.createStickersV2Table()
        // Both names land in the named table, but loadS3StickerNames returns only the s3_ one.
        db.incrementStickerName(getS3ImageName(14))
        db.incrementStickerName(getCharacterImageName(2))
        assertEquals(listOf("s3_zeus"), db.loadS3StickerNames().map { it.name })
        assertEquals(2, db.loadStickerNames().size)
    }

    @Test fun prefsValuesReadBackUnderTheScreensNames() {
        Prefs.addScore(app, 5)
        Prefs.addScore(app, 3)
        assertEquals(8, Prefs.getScore(app))
        assertEquals(8, Prefs.getAddScore(app)) // waiting for the leaderboard
        Prefs.setUserId(app, 7)
        // Read straight from the user_instance_data file under the key user_instance_data_user_id.
        assertEquals(7, app.getSharedPreferences("user_instance_data", Context.MODE_PRIVATE).getInt("user_instance_data_user_id", 0))
        // With no name saved, getName returns ".".
        assertEquals(".", Prefs.getName(app))
        Prefs.setAvatar(app, "avatar 5")
        // The stored avatar "avatar 5" comes back as the key avatar_5.
        assertEquals("avatar_5", currentAvatarKey(app))
        Prefs.setLanguage(app, "fr")
        assertEquals("fr", Prefs.getLanguage(app))

        setCounter(getCounter() + 250) // one play-time counter: 120 units make an hour
        accumulateHours(app)
        // 250 units give 2 whole hours and leave 250 - 240 = 10 in the counter.
        assertEquals(2, Prefs.getHours(app))
        assertEquals(10, getCounter())
    }

    @Test fun questionPickerPutsTheTargetOnceAmongTheChoices() {
        val words = listOf("uno", "due", "tre", "quattro", "cinque").map { VocabWord(app, it, it, it, it) }
        val picker = QuestionPicker()
        // The target "Tre" differs in case from "tre" in the pool, yet appears only once among the
        // four choices.
        picker.pickWords(4, ArrayList(words), VocabWord(app, "Tre", "three", "tre", "tre"))
        val chosen = picker.words!!.map { it.word }
        assertEquals(4, chosen.size)
        assertEquals(1, chosen.count { it.equals("tre", ignoreCase = true) })
        assertEquals("Tre", picker.target.word)
        picker.isSolved = true
        // With 2 choices, the target cinque is joined by one other word (here uno), and isSolved
        // is cleared.
        picker.pickWordsUnfiltered(2, ArrayList(words), words[4])
        assertEquals(listOf("cinque", "uno"), picker.words!!.map { it.word }.sorted())
        assertFalse(picker.isSolved)
    }

    class FontFieldActivity : Activity() {
        /**
         * Set during construction, before the base context is attached.
         */
        val font: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this) // before the base context
    }

    @Test fun glideAndFontsAsTheScreensUseThem() {
        // The identity check shows the same Typeface instance comes back for the path whichever
        // context asks.
        assertTrue(Robolectric.buildActivity(FontFieldActivity::class.java).get().font === FontLoader.load("fonts/Dosis-Bold.ttf", app))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Requests from an activity's manager are ImageRequestBuilder instances, and GlideApp.with
        // returns the same manager as RequestManagers.with.
        assertTrue(RequestManagers.getManagerFromActivity(activity).load("x") is ImageRequestBuilder<*>)
        assertTrue(GlideApp.with(activity) === RequestManagers.with(activity))
    }
}
