package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Calculating game; MathsForm opens it with level 1. For now it only reads the level.
 */
class MathsCalculatingForm : AppCompatActivity() {
    private var level = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        level = intent.getIntExtra("level", 1)
    }
}
