package com.ixtebex.italianforkid.funnyui

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.TopicQuestion
import app.vocab.dealCardPairs
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.loadResourceImageButton
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.wordsForTopic
import com.ixtebex.italianforkid.R
import java.util.Locale

/**
 * Picture memory (pairs) for the topic in "Topic" with "words_count" pictures, each on two
 * face-down cards. A tapped card shows its picture; a found pair stays open and is saved under
 * game "22"; two different pictures turn back. All pairs found gives +3 and deals a new board.
 * "-u-" with "is_unlimited_match" (the home screen's unlimited match) draws its words from all
 * topics and keeps dealing.
 */
class PictureMemoryForm : AppCompatActivity(), View.OnClickListener {
    private var topicStr: String? = null
    private var wordsCount = 0
    private var isUnlimitedMatch = false
    private lateinit var words: ArrayList<TopicQuestion>
    private var open: ImageButton? = null
    private var busy = false
    private var pairsLeft = 0

    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    private lateinit var grid: GridLayout
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_picture_memory)
        topicStr = intent.getStringExtra("Topic")
        wordsCount = intent.getIntExtra("words_count", 0)
        isUnlimitedMatch = intent.getBooleanExtra("is_unlimited_match", false)
        initDatabase(this)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        scoreText = findViewById(R.id.score)
        infoText = findViewById(R.id.txtInfo1)
        val title = findViewById<TextView>(R.id.form_title)
        for (t in listOf(scoreText, infoText, title)) t.typeface = bold
        val mixed = isUnlimitedMatch || topicStr == "-u-"
        title.text = if (mixed) "Unlimited match" else if (topicStr == "-") "All Topics" else Topic.valueOf(topicStr!!).getDisplayName()
        grid = findViewById(R.id.gridCards)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)

        // "-u-" names no topic: its words come from all topics ("-"), saved under their own topics.
        if (mixed) topicStr = "-"
        words = wordsForTopic(this, topicStr!!)
        updateScore()
        dealBoard()
    }

    /** Deals min(words_count, topic size) new pictures, each on two face-down cards. */
    private fun dealBoard() {
        pairsLeft = dealCardPairs(this, grid, words, wordsCount) { onCard(it) }
        open = null
        busy = false
    }

    private fun onCard(card: ImageButton) {
        val w = card.tag as TopicQuestion
        if (busy || w.isMatched() || card === open) return
        loadVocabImageButton(this, card, w.imageName, 150, 150)
        playItem(this, w, null, MediaPlayer())
        val first = open
        if (first == null) {
            open = card
            return
        }
        open = null
        val other = first.tag as TopicQuestion
        if (other.word == w.word) {
            w.setMatched(true)
            other.setMatched(true)
            infoText.text = "COMPLETED"
            getDatabase()?.addWord(w, topicStr!!.lowercase(Locale.ROOT), "22")
            if (--pairsLeft == 0) {
                infoText.text = "WELL DONE +3"
                Prefs.addScore(this, 3)
                updateScore()
                MediaPlayer.create(this, R.raw.worddone)?.let { playAudioAsync(it) }
                busy = true
                handler.postDelayed({ dealBoard() }, 2000)
            }
        } else {
            infoText.text = "WRONG!"
            busy = true
            handler.postDelayed({
                loadResourceImageButton(this, card, R.drawable.unselecteditem2, 150, 150)
                loadResourceImageButton(this, first, R.drawable.unselecteditem2, 150, 150)
                busy = false
            }, 800)
        }
    }

    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.backbutton) finish()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
