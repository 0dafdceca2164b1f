package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens a waiting gift (Prefs gifts) as stickers; started from the home screen's gift button and
 * from PuzzleGameForm, with no extras. Not written yet: it opens empty.
 */
class GetStickersForm : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
