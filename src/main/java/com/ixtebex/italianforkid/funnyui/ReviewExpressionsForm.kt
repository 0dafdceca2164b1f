/*
 * Lists one lesson's expressions from loadExpressionCourse and plays the sound of a tapped row.
 * onCreate reads the lesson id and title from the intent, loads the items and binds them to the
 * ListView through the inner adapter. Each row tap releases the previous MediaPlayer and plays
 * through a new one. Finish moves the saved lesson only forward, so reviewing an earlier lesson
 * never lowers it.
 */
package com.ixtebex.italianforkid.funnyui

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.ExpressionItem
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.loadExpressionCourse
import app.vocab.playAudioFrom
import com.ixtebex.italianforkid.R

/**
 * Reviews the expressions of one lesson of the expression course; ExpressionMapForm opens it with
 * "course_id" and "course_title". A row plays its sound (expression_audios/<lesson>.<line>.mp3,
 * lines counted from 1); Finish saves the lesson as done (Prefs.getCurrentLesson, which the map
 * ticks) and closes.
 */
class ReviewExpressionsForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Comes from course_id and is 0 when the extra is missing. It picks both the items loaded and
     * the audio names played.
     */
    private var courseId = 0
    private var courseTitle = ""
    private var items = ArrayList<ExpressionItem>()
    /**
     * Only one player is kept at a time: each tap releases the last one, and onDestroy releases
     * whichever is left.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_review_expressions)
        courseId = intent.getIntExtra("course_id", 0)
        courseTitle = intent.getStringExtra("course_title") ?: ""
        items = loadExpressionCourse(this, courseId)

        val title = findViewById<TextView>(R.id.form_title)
        title.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        title.text = courseTitle
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)
        val finishButton = findViewById<Button>(R.id.btnContinue)
        finishButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        finishButton.setOnClickListener(this)

        val list = findViewById<ListView>(R.id.listExpressions)
        list.adapter = ExpressionsAdapter()
        list.setOnItemClickListener { _, _, position, _ -> playExpression(position) }
    }

    private fun playExpression(position: Int) {
        player?.release()
        player = MediaPlayer()
        // The audio name is the lesson id, a dot, then the position plus one. For example, lesson
        // 3 at position 2 gives the name 3.3.
        playAudioFrom(this, "$courseId.${position + 1}", "expression_audios", player!!)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> finish()
            R.id.btnContinue -> {
                // Only a higher lesson id is saved, so the stored value is the largest lesson
                // finished. For example, with 5 stored, finishing lesson 3 keeps 5 and finishing
                // lesson 6 stores 6.
                if (courseId > Prefs.getCurrentLesson(this)) Prefs.setCurrentLesson(this, courseId)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }

    /**
     * Reads items directly, so it shows the list loaded in onCreate. Rows reuse convertView and
     * the row_review_word layout, with the Italian text in the foreign field.
     */
    private inner class ExpressionsAdapter : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.row_review_word, parent, false)
            view.findViewById<TextView>(R.id.txtForeign).text = items[position].italian
            // The English line adds the pronunciation in parentheses after two spaces.
            view.findViewById<TextView>(R.id.txtEnglish).text =
                items[position].english + "  (" + items[position].pronunciation + ")"
            return view
        }
    }
}
