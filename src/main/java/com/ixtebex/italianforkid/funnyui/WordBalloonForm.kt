/*
 * Runs a fill-the-blanks spelling game over the topic's words, which are loaded once, shuffled and
 * walked in order by index. showWord picks the current word and its blank positions, plays it and
 * calls refresh. refresh redraws the word and deals four letters for the first remaining blank.
 * onBalloon checks a tapped letter against that blank: a right letter removes the blank and
 * redraws, and when no blanks are left it scores, saves the word and shows the next-word button.
 * Blanks are filled left to right because the list is kept sorted.
 */
package com.ixtebex.italianforkid.funnyui

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.TopicQuestion
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.loadVocabImageSized
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.wordsForTopic
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import java.util.Locale

/**
 * Word balloon game for the topic in "Topic": the word's picture, the word with "poscount"
 * letters missing (1 easy, game 19; 2 medium, game 20) and four letter balloons. Popping the
 * balloon with the next missing letter fills it in; a wrong balloon shakes. A filled word gives
 * +2 (easy) or +3 (medium) and is saved under its game.
 */
class WordBalloonForm : AppCompatActivity(), View.OnClickListener {
    /**
     * The Topic extra. "-" gives the generic title instead of going through Topic.valueOf, and the
     * value is passed as given to wordsForTopic.
     */
    private var topicStr: String? = null
    /**
     * The poscount extra. Values below 1 still blank one letter, and only 2 selects the medium
     * points and game 20.
     */
    private var posCount = 0
    private lateinit var words: ArrayList<TopicQuestion>
    /**
     * Counts the words shown. It is used modulo the list size, so play wraps back to the first
     * shuffled word.
     */
    private var index = 0
    /**
     * The word on screen. showWord sets it before any balloon or picture tap can read it.
     */
    lateinit var current: TopicQuestion
    /** The positions in the word still missing, in order. */
    val blanks = ArrayList<Int>()

    private lateinit var scoreText: TextView
    private lateinit var wordText: TextView
    private lateinit var infoText: TextView
    private lateinit var balloons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_word_balloon)
        topicStr = intent.getStringExtra("Topic")
        posCount = intent.getIntExtra("poscount", 0)
        initDatabase(this)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        scoreText = findViewById(R.id.score)
        wordText = findViewById(R.id.txtWord)
        infoText = findViewById(R.id.txtInfo1)
        val title = findViewById<TextView>(R.id.form_title)
        for (t in listOf(scoreText, wordText, infoText, title)) t.typeface = bold
        title.text = if (topicStr == "-") "Word balloon" else Topic.valueOf(topicStr!!).getDisplayName()

        // Letters are dealt into the balloons in the order of this list.
        balloons = listOf(R.id.btnBalloon1, R.id.btnBalloon2, R.id.btnBalloon3, R.id.btnBalloon4).map { findViewById<Button>(it) }
        for (b in balloons) {
            b.typeface = bold
            b.setOnClickListener { onBalloon(it as Button) }
            YoYo.with(Techniques.Swing).duration(2500L).repeat(YoYo.INFINITE).playOn(b)
        }
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.nextWord).setOnClickListener(this)
        findViewById<View>(R.id.imgPicture).setOnClickListener(this)

        words = wordsForTopic(this, topicStr!!)
        words.shuffle()
        updateScore()
        showWord()
    }

    private fun showWord() {
        current = words[index % words.size]
        // A position becomes a candidate only if HangmanForm.baseLetter of its character lies in
        // a..z.
        val letterPositions = current.word.indices.filter { HangmanForm.baseLetter(current.word[it]) in 'a'..'z' }
        blanks.clear()
        // Takes posCount random candidates (at least one) and sorts them, so blanks[0] is always
        // the leftmost. For example, candidates 0,1,3,4,5,6 with posCount 2 could give [1,5]. If
        // there are fewer candidates than asked, take returns them all.
        blanks.addAll(letterPositions.shuffled().take(maxOf(1, posCount)).sorted())
        infoText.text = ""
        findViewById<View>(R.id.nextWord).visibility = View.INVISIBLE
        loadVocabImageSized(this, findViewById<ImageView>(R.id.imgPicture), current.imageName, 300, 300)
        // A new MediaPlayer goes to playItem on each call; this screen keeps no reference to it.
        playItem(this, current, null, MediaPlayer())
        refresh()
    }

    /** Shows the word with its blanks and deals the balloons for the first blank. */
    private fun refresh() {
        // Characters are separated by spaces and each blank shows as an underscore. For example,
        // "cane" with blanks [1] shows as c _ n e.
        wordText.text = current.word.mapIndexed { i, c -> if (i in blanks) '_' else c }.joinToString(" ")
        if (blanks.isEmpty()) {
            for (b in balloons) b.visibility = View.INVISIBLE
            return
        }
        val answer = HangmanForm.baseLetter(current.word[blanks[0]])
        // Three distinct other letters plus the answer, shuffled, fill the four balloons, so the
        // answer appears exactly once.
        val others = ('a'..'z').filter { it != answer }.shuffled().take(balloons.size - 1)
        (others + answer).shuffled().forEachIndexed { i, c ->
            balloons[i].text = c.toString()
            balloons[i].visibility = View.VISIBLE
        }
    }

    private fun onBalloon(b: Button) {
        if (blanks.isEmpty()) return
        // Compares the balloon's first character with the base letter of the leftmost blank. A
        // wrong tap keeps the blank and the balloons as they are.
        if (b.text.toString()[0] != HangmanForm.baseLetter(current.word[blanks[0]])) {
            infoText.text = "WRONG!"
            MediaPlayer.create(this, R.raw.wrong)?.let { playAudioAsync(it) }
            YoYo.with(Techniques.Shake).duration(600L).playOn(b)
            return
        }
        // Removing index 0 fills the leftmost blank. refresh then deals letters for the next
        // blank, or hides every balloon when none remain.
        blanks.removeAt(0)
        infoText.text = ""
        refresh()
        if (blanks.isEmpty()) {
            // posCount 2 gives 3 points and game "20"; every other value gives 2 points and game
            // "19".
            val points = if (posCount == 2) 3 else 2
            infoText.text = "COMPLETED +$points"
            Prefs.addScore(this, points)
            // The topic is saved lower-cased under Locale.ROOT, so Animals becomes animals.
            // Without a database the save is skipped, but the points are still added.
            getDatabase()?.addWord(current, topicStr!!.lowercase(Locale.ROOT), if (posCount == 2) "20" else "19")
            updateScore()
            MediaPlayer.create(this, R.raw.correct)?.let { playAudioAsync(it) }
            findViewById<View>(R.id.nextWord).visibility = View.VISIBLE
        }
    }

    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    /**
     * Tapping the picture replays the word. nextWord moves to the next word and is shown only
     * after a word is completed, because showWord hides it.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton -> finish()
            R.id.imgPicture -> playItem(this, current, null, MediaPlayer())
            R.id.nextWord -> {
                index++
                showWord()
            }
        }
    }
}
