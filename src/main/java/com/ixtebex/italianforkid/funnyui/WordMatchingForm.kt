/*
 * Deals the topic's shuffled words in sets. Each set becomes a column of word buttons and a
 * separately shuffled column of picture buttons, each view tagged with its TopicQuestion. onWord
 * remembers one selected word and plays it. onPicture checks a picture against that word, hides
 * both on a match and counts down left, and dealSet runs again when left reaches zero. offset
 * walks through the list, so words do not repeat until a reshuffle.
 */
package com.ixtebex.italianforkid.funnyui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.TopicQuestion
import app.vocab.dpToPixels
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.wordsForTopic
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import java.util.Locale

/**
 * Word-to-picture matching (game 21) for the topic in "Topic": "words_count" words (at most as
 * many as the topic has) on the left, their pictures shuffled on the right. Tap a word, then its
 * picture: a right match hides both and is saved under game "21"; a finished set gives +3 and
 * deals the next words.
 */
class WordMatchingForm : AppCompatActivity(), View.OnClickListener {
    private var topicStr: String? = null
    private var wordsCount = 0
    private lateinit var words: ArrayList<TopicQuestion>
    /**
     * Start of the next set in words; dealSet moves it forward by the set size.
     */
    private var offset = 0
    /**
     * The word button waiting for a picture. It is null before any word is tapped, after a match
     * and after a new deal.
     */
    private var selected: Button? = null
    /**
     * Matches still missing in the current set; the set is done when it reaches 0.
     */
    private var left = 0

    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    private lateinit var wordColumn: LinearLayout
    private lateinit var pictureColumn: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_word_matching)
        topicStr = intent.getStringExtra("Topic")
        wordsCount = intent.getIntExtra("words_count", 0)
        initDatabase(this)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        scoreText = findViewById(R.id.score)
        infoText = findViewById(R.id.txtInfo1)
        val title = findViewById<TextView>(R.id.form_title)
        for (t in listOf(scoreText, infoText, title)) t.typeface = bold
        title.text = if (topicStr == "-") "Word matching" else Topic.valueOf(topicStr!!).getDisplayName()
        wordColumn = findViewById(R.id.layoutWords)
        pictureColumn = findViewById(R.id.layoutPictures)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)

        words = wordsForTopic(this, topicStr!!)
        words.shuffle()
        updateScore()
        dealSet()
    }

    /** Deals the next min(words_count, topic size) words, starting over when the list runs out. */
    private fun dealSet() {
        val n = minOf(wordsCount, words.size)
        // A set never wraps past the end of the list. When fewer than n words remain, the list is
        // reshuffled and dealing restarts at 0. For example, with 10 words and sets of 4, offsets
        // 0 and 4 deal, then 8 + 4 > 10 forces a reshuffle, so the last two words are not dealt in
        // that pass.
        if (offset + n > words.size) {
            words.shuffle()
            offset = 0
        }
        // toList copies the slice, so a later reshuffle of words cannot alter the set being dealt.
        val set = words.subList(offset, offset + n).toList()
        offset += n
        left = n
        selected = null
        wordColumn.removeAllViews()
        pictureColumn.removeAllViews()
        // 64 dp in pixels: the height of each word button and the side of each picture.
        val size = dpToPixels(this, 64)
        for (w in set) {
            val b = Button(this)
            b.text = w.word
            b.tag = w
            b.setOnClickListener { onWord(it as Button) }
            wordColumn.addView(b, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size))
        }
        // The pictures get their own shuffle, so a picture's row need not match its word's row.
        for (w in set.shuffled()) {
            val p = ImageButton(this)
            p.tag = w
            p.setOnClickListener { onPicture(it as ImageButton) }
            pictureColumn.addView(p, LinearLayout.LayoutParams(size, size))
            loadVocabImageButton(this, p, w.imageName, 150, 150)
        }
    }

    private fun onWord(b: Button) {
        // Only one word stays highlighted: the previous selection goes back to light gray before
        // the new one turns yellow.
        selected?.setBackgroundColor(Color.LTGRAY)
        selected = b
        b.setBackgroundColor(Color.YELLOW)
        playItem(this, b.tag as TopicQuestion, null, MediaPlayer())
    }

    private fun onPicture(p: ImageButton) {
        val word = selected ?: return
        val w = word.tag as TopicQuestion
        // Compares the two tags by word text. A wrong picture keeps the selection, so the user can
        // try another picture.
        if (w.word != (p.tag as TopicQuestion).word) {
            infoText.text = "WRONG!"
            MediaPlayer.create(this, R.raw.wrong)?.let { playAudioAsync(it) }
            YoYo.with(Techniques.Shake).duration(600L).playOn(p)
            return
        }
        infoText.text = "CORRECT!"
        // Matched views become INVISIBLE rather than removed, so the columns keep their layout.
        word.visibility = View.INVISIBLE
        p.visibility = View.INVISIBLE
        selected = null
        getDatabase()?.addWord(w, topicStr!!.lowercase(Locale.ROOT), "21")
        // Pre-decrement: the set completes on the match that takes left from 1 to 0. That match
        // adds +3 and deals a new set at once.
        if (--left == 0) {
            infoText.text = "COMPLETED +3"
            Prefs.addScore(this, 3)
            updateScore()
            MediaPlayer.create(this, R.raw.worddone)?.let { playAudioAsync(it) }
            dealSet()
        }
    }

    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.backbutton) finish()
    }
}
