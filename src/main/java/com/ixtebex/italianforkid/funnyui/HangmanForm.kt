package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hangman ("save the monkey", game 17) for the topic in "Topic". Not written yet: it only reads
 * its extra.
 */
class HangmanForm : AppCompatActivity() {
    private var topicStr: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        topicStr = intent.getStringExtra("Topic")
    }
}
