package com.ixtebex.italianforkid.funnyui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Picture matching game. Started from a topic with "Topic" and "words_count", or from a course
 * with "level", "called_from_course", "course_id", "course_title" and "words_count". The game
 * itself is not written yet: this screen only reads what its starters send.
 */
class MatchGameNewForm : AppCompatActivity() {
    private var topic: String = ""
    private var wordsCount = 0
    private var level = 0
    private var fromCourse = false
    private var courseId = 0
    private var courseTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
    }

    // ----- Course mode -----

    /** A passed course round goes on to MatchTheHalvesForm with the course extras. */
    private fun onContinueCourse() {
        val next = Intent(this, MatchTheHalvesForm::class.java)
        next.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        next.putExtra("level", level)
        next.putExtra("called_from_course", true)
        next.putExtra("course_id", courseId)
        next.putExtra("course_title", courseTitle)
        startActivity(next)
    }
}
