/*
 * Runs hangman one word at a time for a topic. onCreate builds one button per letter a–z, tagged
 * with its Char, loads and shuffles the topic's words, and calls showWord. showWord resets the
 * guesses, lives and keys for the current word. onLetter records a guess and takes a life when no
 * letter of the word has that base letter. It then ends the word as won when the mask has no '_'
 * left, or as lost at zero lives. The companion's baseLetter and maskWord decide both matching and
 * display, so accented letters are guessed with plain keys.
 */
package com.ixtebex.italianforkid.funnyui

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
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
import app.vocab.loadResourceImageView
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.wordsForTopic
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import java.text.Normalizer
import java.util.Locale

/**
 * Hangman ("save the monkey", game 17) for the topic in "Topic": the topic's words are guessed
 * letter by letter; each wrong letter costs one of the monkey's lives. A solved word gives +3 and
 * is saved under game "17"; a lost word shows the answer. Next goes on to the following word.
 */
class HangmanForm : AppCompatActivity(), View.OnClickListener {
    private var topicStr: String? = null
    private lateinit var words: ArrayList<TopicQuestion>
    private var index = 0
    lateinit var current: TopicQuestion
    private val guessed = HashSet<Char>()
    private var lives = MAX_LIVES
    private var finished = false

    private lateinit var scoreText: TextView
    private lateinit var wordText: TextView
    private lateinit var livesText: TextView
    private lateinit var infoText: TextView
    private lateinit var letters: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_hangman)
        topicStr = intent.getStringExtra("Topic")
        initDatabase(this)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        scoreText = findViewById(R.id.score)
        wordText = findViewById(R.id.txtWord)
        livesText = findViewById(R.id.txtLives)
        infoText = findViewById(R.id.txtInfo1)
        for (t in listOf(scoreText, wordText, livesText, infoText)) t.typeface = bold
        val title = findViewById<TextView>(R.id.form_title)
        title.typeface = bold
        // "-" stands for all topics; any other value must be a Topic constant name, as
        // Topic.valueOf requires.
        title.text = if (topicStr == "-") "Hangman" else Topic.valueOf(topicStr!!).getDisplayName()

        letters = findViewById(R.id.layoutLetters)
        for (c in 'a'..'z') {
            val b = Button(this)
            b.text = c.toString().uppercase()
            // The tag holds the lower-case letter that is compared with baseLetter; the upper-case
            // label is only what the child sees.
            b.tag = c
            b.setOnClickListener { onLetter(it as Button) }
            letters.addView(b)
        }
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.nextWord).setOnClickListener(this)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgMonkey), R.drawable.savethemonkey, 240, 240)

        words = wordsForTopic(this, topicStr!!)
        words.shuffle()
        updateScore()
        showWord()
    }

    private fun showWord() {
        // The modulo wraps round, so after the last word Next starts again from the first word of
        // the shuffled list.
        current = words[index % words.size]
        guessed.clear()
        lives = MAX_LIVES
        finished = false
        infoText.text = ""
        // Keys disabled by the previous word's guesses are turned back on.
        for (i in 0 until letters.childCount) letters.getChildAt(i).isEnabled = true
        findViewById<View>(R.id.nextWord).visibility = View.INVISIBLE
        refresh()
    }

    private fun refresh() {
        wordText.text = maskWord(current.word, guessed)
        livesText.text = "Lives: $lives"
    }

    private fun onLetter(b: Button) {
        // After a win or a loss the keys do nothing until Next calls showWord.
        if (finished) return
        val c = b.tag as Char
        // A key is disabled after one press, so each letter is guessed at most once per word and
        // can cost at most one life.
        b.isEnabled = false
        guessed.add(c)
        if (current.word.none { baseLetter(it) == c }) {
            lives--
            MediaPlayer.create(this, R.raw.wrong)?.let { playAudioAsync(it) }
            YoYo.with(Techniques.Shake).duration(600L).playOn(findViewById(R.id.imgMonkey))
        }
        refresh()
        // The word is solved when no '_' is left in the mask, e.g. "ciao" with guessed {c, i, a,
        // o} gives "c i a o".
        if (!maskWord(current.word, guessed).contains('_')) {
            finished = true
            infoText.text = "COMPLETED +3"
            Prefs.addScore(this, 3)
            getDatabase()?.addWord(current, topicStr!!.lowercase(Locale.ROOT), "17")
            updateScore()
            playItem(this, current, null, MediaPlayer())
            findViewById<View>(R.id.nextWord).visibility = View.VISIBLE
        } else if (lives <= 0) {
            finished = true
            // The full word replaces the mask and shows the letters that were not found.
            wordText.text = current.word
            infoText.text = "The answer is: " + current.word
            findViewById<View>(R.id.nextWord).visibility = View.VISIBLE
        }
    }

    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton -> finish()
            R.id.nextWord -> {
                index++
                showWord()
            }
        }
    }

    companion object {
        /**
         * Six wrong letters lose the word; showWord restores this count for every new word.
         */
        const val MAX_LIVES = 6

        /** The letter a key guesses: lower case, accents dropped ("ì" is guessed with "i"). */
        fun baseLetter(c: Char): Char =
            Normalizer.normalize(c.toString(), Normalizer.Form.NFD)[0].lowercaseChar()

        /** The word as shown: guessed letters, "_" for the others, other signs (spaces, ') as they are. */
        fun maskWord(word: String, guessed: Set<Char>): String =
            word.map { if (baseLetter(it) !in 'a'..'z' || baseLetter(it) in guessed) it else '_' }
                .joinToString(" ")
    }
}
