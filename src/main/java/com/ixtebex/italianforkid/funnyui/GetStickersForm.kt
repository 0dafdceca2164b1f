/*
 * Turns one stored gift into a random sticker. onCreate wires the back controls and three gift
 * boxes, then showGifts reads the gift count from Prefs and hides the boxes when it is zero. A box
 * tap goes through onClick to openGift. openGift checks the count again and lowers it by one. It
 * then picks a sticker name from a random number, records it in the database, and shows the opened
 * box, the sticker image, confetti and a sound. The opened flag limits one screen to one opened
 * gift.
 */
package com.ixtebex.italianforkid.funnyui

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.getCharacterImageName
import app.vocab.getDatabase
import app.vocab.getS3ImageName
import app.vocab.initDatabase
import app.vocab.loadResourceImageButton
import app.vocab.randomInRange
import app.vocab.showConfettiShortRain
import com.ixtebex.italianforkid.R
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Opens a waiting gift (Prefs gifts) as a sticker; started from the home screen's gift button and
 * from PuzzleGameForm, with no extras. The child taps one of three gift boxes: one gift is used
 * and a named sticker (a character or an "s3_" one) goes into the album (StickersV2).
 */
class GetStickersForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var boxes: List<ImageButton>
    private lateinit var messageText: TextView
    private lateinit var giftsText: TextView
    /**
     * Set by the first successful openGift and never cleared, so later box taps do nothing until
     * the activity is created again.
     */
    private var opened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_get_stickers)
        initDatabase(this)

        messageText = findViewById(R.id.txtMessage)
        messageText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        giftsText = findViewById(R.id.textGifts)
        giftsText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)

        // The list order matches the closed and opened drawable arrays, so a box's index picks its
        // pictures; openGift gets that index from boxes.indexOf.
        boxes = listOf(findViewById(R.id.btnGift1), findViewById(R.id.btnGift2), findViewById(R.id.btnGift3))
        val closed = intArrayOf(R.drawable.giftbox1, R.drawable.giftbox2, R.drawable.giftbox3)
        boxes.forEachIndexed { i, box ->
            loadResourceImageButton(this, box, closed[i], 150, 150)
            box.setOnClickListener(this)
        }
        showGifts()
    }

    private fun showGifts() {
        val gifts = Prefs.getGifts(this)
        giftsText.text = gifts.toString()
        if (gifts > 0) {
            messageText.text = "Choose a gift box!"
        } else {
            // Nothing to open: the boxes stay hidden.
            messageText.text = "No gifts yet. Finish a lesson to win one!"
            boxes.forEach { it.visibility = View.INVISIBLE }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> finish()
            R.id.btnGift1, R.id.btnGift2, R.id.btnGift3 -> openGift(boxes.indexOf(v))
        }
    }

    /** One tap opens one gift; later taps on this screen do nothing. */
    private fun openGift(which: Int) {
        val gifts = Prefs.getGifts(this)
        // The count is read from Prefs again rather than from the text, so a tap with no gifts
        // left changes nothing.
        if (opened || gifts <= 0) return
        opened = true
        Prefs.setGifts(this, gifts - 1)
        giftsText.text = (gifts - 1).toString()

        // 45 character stickers and 18 "s3_" stickers.
        val n = randomInRange(1, 63)
        // Numbers up to 45 name a character sticker; above that, the number minus 45 picks an s3_
        // sticker, e.g. 50 gives getS3ImageName(5).
        val sticker = if (n <= 45) getCharacterImageName(n) else getS3ImageName(n - 45)
        // The sticker's album count goes up; when getDatabase() gives null, the gift is still
        // spent but nothing is recorded.
        getDatabase()?.incrementStickerName(sticker)

        val openBoxes = intArrayOf(R.drawable.giftbox1_opened, R.drawable.giftbox2_opened, R.drawable.giftbox3_opened)
        loadResourceImageButton(this, boxes[which], openBoxes[which], 150, 150)
        val image = findViewById<ImageView>(R.id.imgSticker)
        image.contentDescription = sticker
        image.visibility = View.VISIBLE
        RequestManagers.getManagerFromContext(this)
            .load(Uri.parse("file:///android_asset/images/stickers/$sticker.png"))
            .into(image)
        messageText.text = "You got a new sticker!"
        showConfettiShortRain(findViewById<KonfettiView>(R.id.viewKonfetti1))
        try {
            // The player releases itself when playback ends; a null player or any exception only
            // leaves the sound out.
            MediaPlayer.create(this, R.raw.wonderful)?.apply { setOnCompletionListener { it.release() } }?.start()
        } catch (e: Exception) {
        }
    }
}
