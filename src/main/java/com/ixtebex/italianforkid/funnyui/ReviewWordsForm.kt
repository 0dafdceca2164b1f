/*
 * Lists one lesson's words from loadCourseWords with their pictures, plays a tapped word, and
 * hands the lesson on to its first game. onCreate reads level, lesson id and title from the
 * intent, loads the words and binds them through the inner adapter. Each tap releases the previous
 * MediaPlayer before playing through a new one. Continue builds the game intent from the same
 * three extras plus a course-mode flag, then finishes this screen.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.VocabWord
import app.vocab.loadCourseWords
import app.vocab.loadVocabImageView
import app.vocab.playItem
import com.ixtebex.italianforkid.R

/**
 * Reviews the words of one lesson of the preschool (level 1) or vocabulary (level 2) course;
 * VocabMapForm opens it with "level", "course_id" and "course_title". A row plays its word;
 * Continue starts the lesson's first game in course mode (GameEasyForm for level 1,
 * PicturePickForm for level 2), which passes the course extras on along the chain.
 */
class ReviewWordsForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Comes from the level extra. Only 1 picks GameEasyForm; any other value, including the
     * default 0 for a missing extra, goes to PicturePickForm.
     */
    private var level = 0
    private var courseId = 0
    private var courseTitle = ""
    private var words = ArrayList<VocabWord>()
    /**
     * Released before each new tap and in onDestroy, so at most one player is alive at a time.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_review_words)
        level = intent.getIntExtra("level", 0)
        courseId = intent.getIntExtra("course_id", 0)
        courseTitle = intent.getStringExtra("course_title") ?: ""
        words = loadCourseWords(this, courseId)

        val title = findViewById<TextView>(R.id.form_title)
        title.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        title.text = courseTitle
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)
        val continueButton = findViewById<Button>(R.id.btnContinue)
        continueButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        continueButton.setOnClickListener(this)

        val list = findViewById<ListView>(R.id.listWords)
        list.adapter = WordsAdapter()
        list.setOnItemClickListener { _, _, position, _ ->
            player?.release()
            player = MediaPlayer()
            playItem(this, words[position], null, player!!)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> finish()
            R.id.btnContinue -> startCourseGame()
        }
    }

    /**
     * NO_HISTORY finishes the game as soon as the user navigates away from it, and finish()
     * removes this review too, so neither stays on the back stack.
     */
    private fun startCourseGame() {
        val next = Intent(this, if (level == 1) GameEasyForm::class.java else PicturePickForm::class.java)
        next.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        next.putExtra("level", level)
        // Marks course mode. The game receives it together with course_id and course_title.
        next.putExtra("called_from_course", true)
        next.putExtra("course_id", courseId)
        next.putExtra("course_title", courseTitle)
        startActivity(next)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }

    /**
     * Reads words directly. Each row shows the word, its English and the picture loaded by
     * imageName into the reused row's ImageView.
     */
    private inner class WordsAdapter : BaseAdapter() {
        override fun getCount(): Int = words.size
        override fun getItem(position: Int): Any = words[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.row_review_word, parent, false)
            val word = words[position]
            view.findViewById<TextView>(R.id.txtForeign).text = word.word
            view.findViewById<TextView>(R.id.txtEnglish).text = word.english
            loadVocabImageView(this@ReviewWordsForm, view.findViewById<ImageView>(R.id.imgWord), word.imageName)
            return view
        }
    }
}
