package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Word balloon game for the topic in "Topic"; "poscount" is 1 (easy, game 19) or 2 (medium,
 * game 20). Not written yet: it only reads its extras.
 */
class WordBalloonForm : AppCompatActivity() {
    private var topicStr: String? = null
    private var posCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        topicStr = intent.getStringExtra("Topic")
        posCount = intent.getIntExtra("poscount", 0)
    }
}
