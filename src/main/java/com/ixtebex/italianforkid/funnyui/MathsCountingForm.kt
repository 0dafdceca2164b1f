package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Counting game of one level (1 to 3); MathsForm opens it with that level. For now it only
 * reads it.
 */
class MathsCountingForm : AppCompatActivity() {
    private var level = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        level = intent.getIntExtra("level", 1)
    }
}
