/*
 * Shows a fixed menu of maths lessons and starts the matching exercise screen when a row is
 * tapped. onCreate sets the layout and fonts, wires the back controls, fills the lesson list,
 * binds it to the inner adapter, and then shows the stored score. A tap stores the lesson in
 * selectedLesson, and openSelectedLesson maps its level to a target activity. The score is read
 * again from Prefs on every resume, so points earned in a launched exercise show once the user
 * returns.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.request.RequestOptions
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdView

import java.util.Locale

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.initDatabase

class MathsForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var lessonList: ListView
    private lateinit var lessons: ArrayList<MathsLesson>
    private lateinit var lessonAdapter: MathsLessonAdapter
    private var selectedLesson: MathsLesson? = null
    private var adView: AdView? = null
    /**
     * The adapter uses this one Typeface for every row it binds, so scrolling does not load the
     * font again for each row.
     */
    private val typeface: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

    /**
     * Rappresenta una lezione di Matematica.
     */
    class MathsLesson(val level: Int, val title: String, val subtitle: String, val imageName: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_maths)

        initDatabase(this)

        findViewById<TextView>(R.id.form_title).typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.score) as? TextView)?.typeface = typeface
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        lessonList = findViewById<ListView>(R.id.lstList)
        lessonList.setOnItemClickListener { parent, view, position, id ->
            onLessonSelected(parent, view, position, id)
        }

        // loadLessons must run before setupLessonList, because the adapter is built on the lessons
        // list and reading a lateinit property before it is assigned throws.
        loadLessons()
        setupLessonList()
        updateScore()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton,
            R.id.relBack -> exitForm()
        }
    }

    override fun onBackPressed() {
        exitForm()
    }

    private fun exitForm() {
        finish()
    }

    private fun loadLessons() {
        lessons = ArrayList<MathsLesson>()
        // The level is the key openSelectedLesson switches on. The title and subtitle are only
        // shown in the row, and imageName picks the thumbnail asset.
        lessons.add(MathsLesson(1, "COUNTING - Level 1", "Kindergarten Math", "maths_count_one"))
        lessons.add(MathsLesson(2, "COUNTING - Level 2", "Kindergarten Math", "maths_count_two"))
        lessons.add(MathsLesson(3, "COUNTING - Level 3", "Kindergarten Math", "maths_count_three"))
        lessons.add(MathsLesson(8, "CALCULATING", "Kindergarten Math", "maths_calculating"))
    }

    private fun setupLessonList() {
        try {
            lessonAdapter = MathsLessonAdapter(this, R.layout.row_maths, lessons)
            lessonList.adapter = lessonAdapter
        } catch (e: Exception) {
            // swallowed
        }
    }

    private fun onLessonSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // getItemAtPosition returns the adapter's item, which is the MathsLesson at that index of
        // lessons, so the cast holds for every row.
        selectedLesson = lessonList.getItemAtPosition(position) as MathsLesson
        openSelectedLesson()
    }

    private fun openSelectedLesson() {
        val lesson = selectedLesson ?: return

        val intent: Intent
        // A tap on "COUNTING - Level 2" passes level 2 on unchanged. "CALCULATING" has level 8 but
        // starts MathsCalculatingForm with level 1. Any other level returns without starting an
        // activity.
        when (lesson.level) {
            1, 2, 3 -> {
                intent = Intent(this, MathsCountingForm::class.java)
                intent.putExtra("level", lesson.level)
            }

            8 -> {
                intent = Intent(this, MathsCalculatingForm::class.java)
                intent.putExtra("level", 1)
            }

            else -> return
        }
        startActivity(intent)
    }

    private fun updateScore() {
        val scoreText = findViewById<TextView>(R.id.score)
        scoreText.text = Prefs.getScore(this).toString()
    }

    private inner class MathsLessonAdapter(
        context: Context,
        resource: Int,
        private val lessons: ArrayList<MathsLesson>
    ) : ArrayAdapter<MathsLesson>(context, resource, lessons) {

        /**
         * Reuses the recycled convertView when one is given and inflates row_maths only otherwise,
         * then sets every field again, because a recycled row still shows the previous lesson.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            if (row == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.row_maths, null)
            }

            val lesson = lessons[position]

            // The white background is reset on every bind because
            // rows are recycled.
            row?.findViewById<View>(R.id.relContainer)?.setBackgroundColor(Color.WHITE)

            val thumbView = row!!.findViewById<ImageView>(R.id.icon)
            val titleText = row.findViewById<TextView>(R.id.txtTitle)
            val subtitleText = row.findViewById<TextView>(R.id.txtSubtitle)

            titleText.text = lesson.title
            titleText.typeface = typeface
            subtitleText.text = lesson.subtitle.uppercase(Locale.getDefault())
            subtitleText.typeface = typeface

            RequestManagers.getManagerFromFragment(this@MathsForm)
                .load(Uri.parse("file:///android_asset/images/vocab/${lesson.imageName}.png"))
                .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(100, 100))
                .into(thumbView)

            return row
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after the first onCreate, so the score is set twice at launch.
        // On later resumes this call refreshes the label after an exercise.
        try {
            updateScore()
            adView?.resume()
        } catch (e: Exception) {
            // swallowed
        }
    }
}
