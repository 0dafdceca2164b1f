package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Picture memory (pairs) game for the topic in "Topic" ("-u-" = unlimited match over mixed
 * topics), with "words_count" pictures and "is_unlimited_match". Not written yet: it only reads
 * its extras.
 */
class PictureMemoryForm : AppCompatActivity() {
    private var topicStr: String? = null
    private var wordsCount = 0
    private var isUnlimitedMatch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        topicStr = intent.getStringExtra("Topic")
        wordsCount = intent.getIntExtra("words_count", 0)
        isUnlimitedMatch = intent.getBooleanExtra("is_unlimited_match", false)
    }
}
