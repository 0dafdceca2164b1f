/*
 * Robolectric tests for the speaking topics and phrases, voice recording, the sentence list, the
 * compound-word game and the fill-in-the-blank country quiz. Every media player a screen creates
 * is collected through a create listener, so the tests check the data source and state of the
 * newest one. Lesson screens are reached the way a user reaches them: the More Lessons button on
 * home, then the row whose lessonId matches. Several tests read the app's asset files directly and
 * work out the expected rows, answers and rounds from them, so the checks follow the asset
 * contents.
 */
package com.ixtebex.italianforkid.funnyui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.vocab.Prefs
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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Speaking topics and phrases, recording, sentences, compound words and the country quiz. */
@RunWith(RobolectricTestRunner::class)
class SpeakingAndQuizTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the shadows in the order the players were created, so last() is the newest player;
     * JUnit makes a new test instance for each test, so the list starts empty every time.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        // Every clip "lasts" one second on the stand-in player.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        // Fills players whenever code under test creates a MediaPlayer.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Runs main-looper work that falls due within ms milliseconds; 1500 is longer than the
     * one-second clips set above, so a clip has finished by then.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Without an intent argument a plain Intent for the class is used; tests that follow a tap
     * pass the Intent that was recorded.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * Two overloads: one searches inside a list row, the other inside the whole screen.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Throws ClassCastException unless the background is a plain ColorDrawable, so it is only used
     * on views that get a solid colour for their state.
     */
    private fun color(view: View) = (view.background as ColorDrawable).color

    /**
     * Depth-first search for the first TextView whose text matches exactly; it returns null when
     * none does and is used for dialog contents that have no known ids.
     */
    private fun viewWithText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) viewWithText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Home, More Lessons, then the row of lesson [id]: the Intent that row sends. */
    private fun lesson(id: Int): Intent {
        val home = start(StartScreenForm::class.java)
        home.findViewById<View>(R.id.btnVocabListMore).performClick()
        val lessons = start(CuteLessonsForm::class.java, shadowOf(home).nextStartedActivity)
        val list = lessons.findViewById<ListView>(R.id.lstList)
        // first() throws NoSuchElementException when no lesson has this id, which fails the test.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as CuteLessonsForm.CuteLesson).lessonId == id }
        // The row's position is what selects the lesson; the id argument is simply 0.
        list.performItemClick(list.getChildAt(pos), pos, 0)
        return shadowOf(lessons).nextStartedActivity
    }

    /**
     * The two extras a speaking screen reads: the topic id, which names its asset files, and the
     * title shown at the top.
     */
    private fun speakingIntent(cls: Class<*>, topic: String, title: String) =
        Intent(app, cls).putExtra("topic_id", topic).putExtra("title", title)

    @Test
    fun speakingTopicsOpenPhrasesThatPlayHighlighted() {
        val home = start(StartScreenForm::class.java)
        home.findViewById<View>(R.id.btnSentences).performClick()
        val topics = start(LearnSpeakingForm::class.java, shadowOf(home).nextStartedActivity)
        // Each topic row has two panels; the right panel of the first row is My family, and
        // tapping it sends topic_id family.
        val row = topics.findViewById<ListView>(R.id.lstList).getChildAt(0)
        assertEquals("Saluti", text(row, R.id.txtLeftTitle))
        assertEquals("My family", text(row, R.id.txtRightSubtitle))
        row.findViewById<View>(R.id.relRightPanel).performClick()
        val toPhrases = shadowOf(topics).nextStartedActivity
        assertEquals("family", toPhrases.getStringExtra("topic_id"))

        val phrases = start(LearnSpeakingPhrasesForm::class.java, toPhrases)
        assertEquals("My family", text(phrases, R.id.form_title))
        val list = phrases.findViewById<ListView>(R.id.lstList)
        // Position 0 is a heading row with the topic's name, and the phrases start at position 1.
        assertEquals("My family", text(list.getChildAt(0), R.id.txtLabel))
        val phrase = list.getChildAt(1)
        assertEquals("Questa è la mia mamma.", text(phrase, R.id.txtPhrase))
        assertEquals("This is my mum.", text(phrase, R.id.txtSubPhrase))
        // Playing a phrase turns its background blue; after 1500 ms, past the one-second clip, it
        // must turn grey again, so the highlight is cleared when playback ends.
        phrase.findViewById<View>(R.id.relPhrase).performClick()
        idle()
        assertEquals(Color.parseColor("#4EA9F4"), color(list.getChildAt(1).findViewById(R.id.relPhrase)))
        idle(1500)
        assertEquals(Color.parseColor("#757577"), color(list.getChildAt(1).findViewById(R.id.relPhrase)))
    }

    @Test
    fun everySpeakingTopicListsItsHeadingsAndPhrasesWithTheirSounds() {
        // Lines of speaking.txt that contain "|" and no "//" are topics, and their third field is
        // the topic id used for the asset paths below.
        val topics = app.assets.open("speaking.txt").bufferedReader().readLines().filter { "|" in it && "//" !in it }
        assertEquals(6, topics.size)
        for (topic in topics.map { it.split('|')[2] }) {
            // Blank lines and lines starting with "//" are skipped; every other line must match
            // one adapter item, in the same order.
            val file = app.assets.open("speaking/$topic.txt").bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("//") }
            val screen = start(LearnSpeakingPhrasesForm::class.java, speakingIntent(LearnSpeakingPhrasesForm::class.java, topic, topic))
            val adapter = screen.findViewById<ListView>(R.id.lstList).adapter
            assertEquals(file.size, adapter.count)
            for (i in 0 until adapter.count) {
                val item = adapter.getItem(i) as LearnSpeakingPhrasesForm.SpeakingPhrase
                // Lines without "|" are headings, compared with the item's english text. The
                // others have the form id|english|foreign, and opening their mp3 asset fails the
                // test when the file is missing.
                if ("|" !in file[i]) assertEquals(file[i], item.english) else {
                    assertEquals(file[i], "${item.phraseId}|${item.english}|${item.foreign}")
                    app.assets.open("speaking_audios/$topic.${item.phraseId}.mp3").close()
                }
            }
        }
    }

    @Test
    fun recordingPanelRecordsPlaysBackAndPronounces() {
        val home = start(StartScreenForm::class.java)
        home.findViewById<View>(R.id.btnSentences).performClick()
        val topics = start(LearnSpeakingForm::class.java, shadowOf(home).nextStartedActivity)
        // The left panel of the first topic row opens Greetings.
        topics.findViewById<ListView>(R.id.lstList).getChildAt(0).findViewById<View>(R.id.relLeftPanel).performClick()
        val phrases = start(LearnSpeakingPhrasesForm::class.java, shadowOf(topics).nextStartedActivity)
        phrases.findViewById<View>(R.id.btnRecording).performClick()
        val screen = start(LearnSpeakingWithRecordingForm::class.java, shadowOf(phrases).nextStartedActivity)
        assertEquals("Greetings", text(screen, R.id.form_title))
        // The screen asks for RECORD_AUDIO when it starts; the grant comes afterwards, before
        // recording is tried.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(screen).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The home screen makes this folder on every start.
        val dir = File(screen.getExternalFilesDir(null), "speaking_rec").apply { mkdirs() }

        // Row 1 is the first phrase; tapping it opens the detail panel, which shows the Italian
        // text.
        val row = screen.findViewById<ListView>(R.id.lstList).getChildAt(1)
        assertEquals("Hello!", text(row, R.id.txtSubPhrase))
        row.findViewById<View>(R.id.relPhrase).performClick()
        idle(500)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.relSpeakingDetail).visibility)
        assertEquals("Ciao!", text(screen, R.id.txtText))

        val record = screen.findViewById<ImageButton>(R.id.btnRecord)
        record.performClick()
        // Reads the private recorder field by reflection, so renaming that field breaks this test.
        val recorder = LearnSpeakingWithRecordingForm::class.java.getDeclaredField("recorder")
            .apply { isAccessible = true }.get(screen) as MediaRecorder
        // The recording file is named after the topic and the phrase id, greetings_1.3gp, inside
        // speaking_rec.
        assertEquals(File(dir, "greetings_1.3gp").path, shadowOf(recorder).outputPath)
        // The record button shows the stop icon while recording and goes back to the start icon
        // after the second tap.
        assertEquals(R.drawable.stop_record, shadowOf(record.drawable).createdFromResId)
        record.performClick()
        assertEquals(R.drawable.start_record, shadowOf(record.drawable).createdFromResId)

        File(dir, "greetings_1.3gp").writeBytes(ByteArray(8)) // what the device's recorder leaves
        val play = screen.findViewById<ImageButton>(R.id.btnPlayRecording)
        play.performClick()
        idle()
        // Playing the recording shows the pause icon, and the newest player reads the recording
        // file.
        assertEquals(R.drawable.playrecpauseicon, shadowOf(play.drawable).createdFromResId)
        assertEquals(DataSource.toDataSource(File(dir, "greetings_1.3gp").path), players.last().dataSource)

        // The current network info is saved before it is cleared, so it can be put back for the
        // online case.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        screen.findViewById<View>(R.id.btnPronounce).performClick()
        idle()
        // With no active network, Pronounce only opens a dialog that contains the offline message.
        assertTrue(viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, "Internet unavailable!") != null)

        shadowOf(cm).setActiveNetworkInfo(online)
        // When online, the loading text appears at once and the newest player points at a remote
        // mp3 named after the topic and the phrase id.
        screen.findViewById<View>(R.id.btnPronounce).performClick()
        assertEquals("Loading...", text(screen, R.id.txtLoading))
        assertEquals(DataSource.toDataSource("https://media.example/italian_speaking/greetings.1.mp3"), players.last().dataSource)
        idle() // prepared and started
        idle(1500)
        // After the one-second clip has played out, the loading text is empty again.
        assertEquals("", text(screen, R.id.txtLoading))
    }

    @Test
    fun sentencesFilterOnEnglishAndPlay() {
        val screen = start(SentencesForm::class.java, lesson(15))
        val list = screen.findViewById<ListView>(R.id.lstList)
        assertEquals("Ciao, come stai?", text(list.getChildAt(0), R.id.txtTitle))
        assertEquals("Hi, how are you?", text(list.getChildAt(0), R.id.txtSubtitle))
        val search = screen.findViewById<EditText>(R.id.txtSearch)
        // The Italian word cane matches nothing, so the filter looks only at the English text; DOG
        // matches one row, so case is ignored.
        search.setText("cane")
        assertEquals(0, list.adapter.count)
        search.setText("DOG")
        idle()
        assertEquals(1, list.adapter.count)
        assertEquals("Il cane corre nel parco.", text(list.getChildAt(0), R.id.txtTitle))
        list.getChildAt(0).findViewById<View>(R.id.relContent).performClick()
        idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        // Clear empties the search and all 30 sentences come back.
        screen.findViewById<View>(R.id.btnClear).performClick()
        assertEquals(30, list.adapter.count)
    }

    @Test
    fun compoundWordsJoinTheHalvesScoreAndEnd() {
        val screen = start(CompoundWordForm::class.java, lesson(13))
        val pics = listOf(R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4).map { screen.findViewById<ImageButton>(it) }
        val next = screen.findViewById<Button>(R.id.btnNext)
        // Fields used from each line: 0 is the whole word, 3 and 6 are its two halves, and 3, 6, 9
        // and 11 are the tags of the four pictures; the loop plays one round for each word.
        val words = app.assets.open("data/compoundwords.txt").bufferedReader().readLines().filter { !it.startsWith("//") }
        for (n in 1..words.size) {
            val part1 = text(screen, R.id.txtCompound)
            val tags = pics.map { it.tag }.toSet()
            // The current word is found from the half shown in txtCompound together with the set
            // of the four picture tags.
            val word = words.map { it.split('|') }.first { it[3] == part1 && setOf(it[3], it[6], it[9], it[11]) == tags }
            val part2 = word[6]
            // A picture that is neither half turns the error colour and changes nothing else.
            val wrong = pics.first { it.tag != part1 && it.tag != part2 }
            wrong.performClick()
            assertEquals(Color.parseColor("#F79178"), color(wrong))
            // Tapping the first half moves the prompt to the second half; tapping that one shows
            // the whole word, plays its sound and brings the score to n after round n.
            pics.first { it.tag == part1 }.performClick()
            assertEquals(part2, text(screen, R.id.txtCompound))
            pics.first { it.tag == part2 }.performClick()
            idle()
            assertEquals(word[0], text(screen, R.id.txtCompoundWord))
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.relCompound).visibility)
            assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
            assertEquals(n, Prefs.getScore(app))
            next.performClick()
        }
        // After the last word the end message is shown and Next reads BACK; tapping it then
        // finishes the screen.
        assertEquals("GOOD JOB!\nYou've completed all quizzes.", text(screen, R.id.txtCompound))
        assertEquals("BACK", next.text.toString())
        next.performClick()
        assertTrue(screen.isFinishing)
    }

    /**
     * Lesson 14 is the country quiz.
     */
    private fun quiz() = start(FillBlankQuizForm::class.java, lesson(14))

    private fun answers(quiz: Activity) =
        listOf(R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4).map { quiz.findViewById<Button>(it) }

    @Test
    fun countryQuizFillsTheBlankScoresAndResumes() {
        val quiz = quiz()
        assertEquals("Capitals", text(quiz, R.id.form_title))
        assertEquals("La capitale dell'Italia è ...", text(quiz, R.id.txtQuestion))
        val wrong = answers(quiz).first { it.text.toString() == "Napoli" }
        wrong.performClick()
        // The wrong answer turns red; the right one fills the blank with Roma and adds one point.
        assertEquals(Color.parseColor("#E0433D"), color(wrong))
        answers(quiz).first { it.text.toString() == "Roma" }.performClick()
        assertEquals("La capitale dell'Italia è Roma", text(quiz, R.id.txtQuestion))
        assertEquals(1, Prefs.getScore(app))
        // Next becomes visible once 2100 ms have passed after the answer.
        idle(2100)
        quiz.findViewById<Button>(R.id.btnNext).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertEquals("La capitale della Francia è ...", text(quiz, R.id.txtQuestion))
        // A newly started quiz also opens on the France question, so the question position is kept
        // in Prefs and not only in the screen.
        assertEquals("La capitale della Francia è ...", text(quiz(), R.id.txtQuestion))
    }

    @Test
    fun lastQuizIsShownAndResetAfterTheEndStartsOver() {
        // Field 1 of each quiz line is the question and field 2 is the right answer.
        val quizzes = app.assets.open("data/countries/country_quizzes_shuffled.txt").bufferedReader().readLines().filter { !it.startsWith("//") }
        // Setting the index to the last line leaves one question to answer before the end.
        Prefs.setQuizIndex(app, quizzes.size - 1)
        val quiz = quiz()
        val last = quizzes.last().split('|')
        assertEquals(last[1], text(quiz, R.id.txtQuestion))
        answers(quiz).first { it.text.toString() == last[2] }.performClick()
        idle(2100)
        quiz.findViewById<Button>(R.id.btnNext).performClick()
        assertEquals("GOOD JOB!\nYou've completed all quizzes.", text(quiz, R.id.txtQuestion))
        // At the end the message takes the question's place and the answer buttons are hidden.
        assertEquals(View.INVISIBLE, answers(quiz)[0].visibility)

        // Reset asks for confirmation; its positive button sets the index to 0 and shows the first
        // question again, with all answers visible and Next labelled NEXT.
        quiz.findViewById<Button>(R.id.btnReset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, Prefs.getQuizIndex(app))
        assertEquals("La capitale dell'Italia è ...", text(quiz, R.id.txtQuestion))
        assertTrue(answers(quiz).all { it.visibility == View.VISIBLE })
        assertEquals("NEXT", quiz.findViewById<Button>(R.id.btnNext).text.toString())
        answers(quiz).first { it.text.toString() == "Roma" }.performClick()
        idle(2100)
        quiz.findViewById<Button>(R.id.btnNext).performClick()
        // Answering after the reset saves the index again, so it moves from 0 to 1.
        assertEquals(1, Prefs.getQuizIndex(app))
    }
}
