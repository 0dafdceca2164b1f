package com.ixtebex.italianforkid.funnyui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.RequestManagers
import app.vocab.getDatabase
import app.vocab.getDrawableId
import app.vocab.initDatabase
import com.ixtebex.italianforkid.R

/**
 * The album of the stickers won (from the home screen's btnStickers): the alphabet course's
 * numbered stickers (drawables sticker_001..036), then the named ones the gifts give (pictures
 * images/stickers/<name>.png), each with how many times it was won.
 */
class StickersForm : AppCompatActivity(), View.OnClickListener {

    /** A sticker counted by name (table StickersV2). */
    class NamedSticker(val name: String, val count: Int)

    /** A sticker counted by number (table Stickers, the alphabet course's stickers). */
    class NumberedSticker(val id: Int, val count: Int)

    /** One cell of the album: a drawable (numbered stickers) or an asset picture (named ones). */
    private class AlbumItem(val name: String, val drawableId: Int, val count: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_stickers)
        initDatabase(this)

        findViewById<TextView>(R.id.form_title).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)

        val items = loadAlbum()
        findViewById<TextView>(R.id.txtEmpty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        findViewById<GridView>(R.id.gridStickers).adapter = StickerAdapter(items)
    }

    private fun loadAlbum(): ArrayList<AlbumItem> {
        val items = ArrayList<AlbumItem>()
        val db = getDatabase() ?: return items
        for (s in db.loadStickerCounts()) {
            val name = "sticker_" + String.format("%03d", s.id)
            items.add(AlbumItem(name, getDrawableId(this, name), s.count))
        }
        // loadStickerNames holds every named sticker; the "s3_" ones follow the characters.
        for (s in db.loadStickerNames().filter { !it.name.startsWith("s3_") } + db.loadS3StickerNames()) {
            items.add(AlbumItem(s.name, 0, s.count))
        }
        return items
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> finish()
        }
    }

    private inner class StickerAdapter(items: ArrayList<AlbumItem>) :
        ArrayAdapter<AlbumItem>(this@StickersForm, R.layout.row_sticker, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cell = convertView ?: LayoutInflater.from(context).inflate(R.layout.row_sticker, parent, false)
            val item = getItem(position)!!
            val image = cell.findViewById<ImageView>(R.id.imgSticker)
            image.contentDescription = item.name
            val manager = RequestManagers.getManagerFromContext(this@StickersForm)
            if (item.drawableId != 0) {
                manager.load(item.drawableId).into(image)
            } else {
                manager.load(Uri.parse("file:///android_asset/images/stickers/${item.name}.png")).into(image)
            }
            val count = cell.findViewById<TextView>(R.id.txtCount)
            count.text = "x" + item.count
            count.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this@StickersForm)
            return cell
        }
    }
}
