package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Reviews one lesson of the preschool or vocabulary course before its games; VocabMapForm opens it
 * with the course level, the lesson id and its title. For now it only reads them.
 */
class ReviewWordsForm : AppCompatActivity() {
    private var level = 0
    private var courseId = 0
    private var courseTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        level = intent.getIntExtra("level", 0)
        courseId = intent.getIntExtra("course_id", 0)
        courseTitle = intent.getStringExtra("course_title") ?: ""
    }
}
