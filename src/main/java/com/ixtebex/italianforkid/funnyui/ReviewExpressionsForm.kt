package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Reviews the expressions of one topic; ExpressionMapForm opens it with the topic id and title.
 * For now it only reads them.
 */
class ReviewExpressionsForm : AppCompatActivity() {
    private var courseId = 0
    private var courseTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        courseId = intent.getIntExtra("course_id", 0)
        courseTitle = intent.getStringExtra("course_title") ?: ""
    }
}
