/*
 * Runs a sound-matching round on a grid of face-down cards. onCreate reads the topic or course
 * extras, loads that word list and calls setupRound. setupRound lets dealCardPairs fill the grid
 * and takes its return value as the number of pairs left. A tap goes to onCard. The first card of
 * an attempt is marked as selected, the second is compared with it by word, and the last pair
 * found calls onRoundCompleted. Next then deals again or, in course mode, goes on to
 * MatchTheHalvesForm.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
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
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageButton
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.wordsForTopic
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import java.util.Locale

/**
 * Sound match medium: like MatchGameForm (sound match easy) with "words_count" words, each on two
 * face-down cards. A tap shakes the card and plays its word; two cards with the same word stay
 * open showing the picture (saved under game "82"), others turn back. When every pair is found,
 * the score rises by the number of pairs and Next deals a new round. Started from a topic with
 * "Topic" and "words_count", or from a course with "level", "called_from_course", "course_id",
 * "course_title" and "words_count".
 */
class MatchGameNewForm : AppCompatActivity(), View.OnClickListener {
    private var topic: String = ""
    private var wordsCount = 0
    private var level = 0
    private var fromCourse = false
    private var courseId = 0
    private var courseTitle: String = ""

    private lateinit var words: ArrayList<TopicQuestion>
    /**
     * The first card of the attempt in progress, or null when no card is waiting for its partner.
     */
    private var selected: ImageButton? = null
    private var pairsLeft = 0
    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    private lateinit var grid: GridLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_match_game_new)
        // Without extras an empty Bundle is used, so the ints read as 0 and the course flag as
        // false.
        val extras = intent.extras ?: Bundle()
        wordsCount = extras.getInt("words_count")
        level = extras.getInt("level")
        fromCourse = extras.getBoolean("called_from_course")
        if (fromCourse) {
            courseId = extras.getInt("course_id")
            courseTitle = extras.getString("course_title") ?: ""
        } else {
            topic = extras.getString("Topic") ?: ""
        }
        initDatabase(this)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        scoreText = findViewById(R.id.score)
        infoText = findViewById(R.id.txtInfo1)
        val title = findViewById<TextView>(R.id.form_title)
        for (t in listOf(scoreText, infoText, title)) t.typeface = bold
        title.text = if (fromCourse) courseTitle else if (topic == "-") "Matching game" else Topic.valueOf(topic).getDisplayName()
        grid = findViewById(R.id.gridCards)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.nextWord).setOnClickListener(this)

        // Loaded once; every round deals from this same list.
        words = if (fromCourse) loadCourseWords(this, courseId) else wordsForTopic(this, topic)
        updateScore()
        setupRound()
    }

    /** Deals min(words_count, available) words, each on two face-down cards. */
    private fun setupRound() {
        // The returned count becomes pairsLeft, which onCard lowers by one per found pair; 0 means
        // the round is over.
        pairsLeft = dealCardPairs(this, grid, words, wordsCount) { onCard(it) }
        selected = null
        infoText.text = "Tap to hear"
        findViewById<View>(R.id.nextWord).visibility = View.INVISIBLE
    }

    private fun onCard(card: ImageButton) {
        YoYo.with(Techniques.Shake).interpolate(AccelerateDecelerateInterpolator()).duration(800L).playOn(card)
        val w = card.tag as TopicQuestion
        playItem(this, w, null, MediaPlayer())
        // The shake and the word's sound come first, so even a matched or repeated card is heard.
        // Only after that do a matched card, a second tap on the selected card, or a finished
        // round stop here.
        if (w.isMatched() || card === selected || pairsLeft == 0) return
        val first = selected
        if (first == null) {
            selected = card
            loadResourceImageButton(this, card, R.drawable.selecteditem2, 150, 150)
            return
        }
        selected = null
        val other = first.tag as TopicQuestion
        // Cards pair by their word text, ignoring case, not by being the same card object.
        if (other.word.equals(w.word, ignoreCase = true)) {
            w.setMatched(true)
            other.setMatched(true)
            infoText.text = "COMPLETED"
            loadVocabImageButton(this, card, w.imageName, 150, 150)
            loadVocabImageButton(this, first, other.imageName, 150, 150)
            // Course rounds are not saved in the database; topic rounds are saved under the topic
            // in lower case.
            if (!fromCourse) getDatabase()?.addWord(w, topic.lowercase(Locale.ROOT), "82")
            if (--pairsLeft == 0) onRoundCompleted()
        } else {
            infoText.text = "WRONG!"
            // Only the first card was marked as selected, so only it turns back; the second card's
            // face was never changed.
            loadResourceImageButton(this, first, R.drawable.unselecteditem2, 150, 150)
        }
    }

    private fun onRoundCompleted() {
        // One point per pair on the board, e.g. a grid of 8 cards gives +4.
        val points = grid.childCount / 2
        infoText.text = "COMPLETED +$points"
        Prefs.addScore(this, points)
        updateScore()
        MediaPlayer.create(this, R.raw.worddone)?.let { playAudioAsync(it) }
        findViewById<View>(R.id.nextWord).visibility = View.VISIBLE
    }

    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton -> finish()
            R.id.nextWord -> if (fromCourse) onContinueCourse() else setupRound()
        }
    }

    // ----- Course mode -----

    /** A passed course round goes on to MatchTheHalvesForm with the course extras. */
    private fun onContinueCourse() {
        val next = Intent(this, MatchTheHalvesForm::class.java)
        // With this flag the next form is not kept in the back stack once the child leaves it,
        // while this form stays beneath it.
        next.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        next.putExtra("level", level)
        next.putExtra("called_from_course", true)
        next.putExtra("course_id", courseId)
        next.putExtra("course_title", courseTitle)
        startActivity(next)
    }
}
