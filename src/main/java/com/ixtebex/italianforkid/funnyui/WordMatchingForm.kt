package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Word-to-picture matching (game 21) for the topic in "Topic" with "words_count" words. Not
 * written yet: it only reads its extras.
 */
class WordMatchingForm : AppCompatActivity() {
    private var topicStr: String? = null
    private var wordsCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        topicStr = intent.getStringExtra("Topic")
        wordsCount = intent.getIntExtra("words_count", 0)
    }
}
