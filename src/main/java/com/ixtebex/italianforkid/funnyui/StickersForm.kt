package com.ixtebex.italianforkid.funnyui

import androidx.appcompat.app.AppCompatActivity

/** The album of the stickers won (from the home screen's btnStickers). */
class StickersForm : AppCompatActivity() {

    /** A sticker counted by name (table StickersV2). */
    class NamedSticker(val name: String, val count: Int)

    /** A sticker counted by number (table Stickers, the alphabet course's stickers). */
    class NumberedSticker(val id: Int, val count: Int)
}
