package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The "remove ads" purchase screen (in-app product "remove_ads"), opened from the home screen.
 * Not written yet: it opens empty.
 */
class RemoveAdsForm : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
