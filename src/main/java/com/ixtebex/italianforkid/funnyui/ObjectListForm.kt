/*
 * Shows one vocabulary topic as a grid of picture cards, with an optional large topic image above
 * it, a score label, a language selector and a banner ad. onCreate reads the topic name from the
 * launching intent, loads that topic's words and hands them to the inner GridAdapter. Tapping a
 * card plays that word's audio and bounces the card; tapping the large image plays the topic's
 * audio. The chosen language and the textHeight and imageHeight values are shared state:
 * updateLanguageLabel refreshes them from Prefs and rebinds the grid, and GridAdapter reads them
 * each time it draws a row. Every card shows the Italian word, plus a second line in the chosen
 * language unless that language is "it".
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import app.language.LanguageDialog

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.adaptiveBannerSize
import app.vocab.dpToPixels
import app.vocab.getTopicFolderName
import app.vocab.getTopicImageFile
import app.vocab.playItem
import app.vocab.wordsForTopic

import java.util.Locale

/**
 * Also acts as the click listener for the back controls, the large image and the language label,
 * so onClick dispatches on the view id rather than on separate listeners.
 */
class ObjectListForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var gridView: GridView
    /**
     * Stays null until onCreate builds it, which is why updateLanguageLabel reaches it through a
     * safe call.
     */
    private var adapter: GridAdapter? = null
    private lateinit var topicStr: String
    private var largeImageLayout: RelativeLayout? = null
    private var largeImage: ImageView? = null
    private var adView: AdView? = null
    private val typeface: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

    /**
     * Card text-area height in dp units as passed to dpToPixels. onCreate sets it first, and
     * updateLanguageLabel may overwrite it per language; GridAdapter reads it on every getView.
     */
    private var textHeight = 0
    /**
     * Card container height passed to dpToPixels for every row; only onCreate sets it, to 220.
     */
    private var imageHeight = 0

    /**
     * Replaced by a fresh MediaPlayer before each sound, so it holds only the most recently
     * started player.
     */
    private lateinit var player: MediaPlayer
    /**
     * Language code from Prefs. It picks the subtitle field in getLocalizedName, and the value
     * "it" hides the subtitle in getView.
     */
    private var language = ""

    /**
     * Maps the stored language code to the matching translation on the word. The codes are used
     * exactly as written, so "po" selects polish and "gr" selects greek. Any code not listed,
     * including the empty initial value, yields an empty string, and getView still shows that
     * empty subtitle.
     */
    private fun getLocalizedName(word: VocabWord): String = when (language) {
        "cns" -> word.chineseSimplified
        "cnt" -> word.chineseTraditional
        "en" -> word.english
        "it" -> word.italian
        "de" -> word.german
        "es" -> word.spanish
        "fr" -> word.french
        "pt" -> word.portuguese
        "ar" -> word.arabic
        "nl" -> word.dutch
        "ja" -> word.japanese
        "ru" -> word.russian
        "da" -> word.danish
        "po" -> word.polish
        "ko" -> word.korean
        "cs" -> word.czech
        "sv" -> word.swedish
        "tr" -> word.turkish
        "fi" -> word.finnish
        "nb" -> word.norwegian
        "hi" -> word.hindi
        "bn" -> word.bengali
        "id" -> word.indonesian
        "uk" -> word.ukrainian
        "hu" -> word.hungarian
        "ro" -> word.romanian
        "th" -> word.thai
        "vi" -> word.vietnamese
        "gr" -> word.greek
        "he" -> word.hebrew
        "ms" -> word.malay
        else -> ""
    }

    /**
     * Shared by the back button, the back area and the system back key, so all three end the
     * activity the same way.
     */
    private fun closeForm() {
        finish()
    }

    /**
     * Uses GONE rather than INVISIBLE, so a topic without a large image gives its space back to
     * the grid.
     */
    private fun setLargeImageHidden(hidden: Boolean) {
        if (hidden) largeImageLayout?.visibility = View.GONE
        else largeImageLayout?.visibility = View.VISIBLE
    }

    /**
     * Builds the banner in code and adds it to the ad container. Any NoClassDefFoundError or other
     * exception during setup hides the banner instead of ending the activity. The listener then
     * keeps the banner visible only while an ad has loaded.
     */
    private fun setupAdBanner() {
        try {
            val adContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout

            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            // A failed load hides the banner so an empty box is not left above the content; a
            // later successful load shows it again.
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set after the view is attached but before loadAd, since the ads library
            // requires a size before a request is made. adaptiveBannerSize receives this activity
            // to compute it.
            adView!!.adSize = adaptiveBannerSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * Creates a new player for each request and passes it, with the name, to the app-level
     * playAudio helper, which does the actual playback.
     */
    private fun playAudio(audioName: String) {
        player = MediaPlayer()
        app.vocab.playAudio(this, audioName, player)
    }

    /**
     * The title is upper-cased with the device's default locale, so the result follows that
     * locale's case rules.
     */
    private fun setTitleText(s: String) {
        val tv = findViewById<TextView>(R.id.form_title)
        tv.text = s.uppercase(Locale.getDefault())
    }

    /**
     * Clicking the large image plays the audio named by getTopicFolderName for the current topic.
     * The language label opens the selector dialog. Both back controls close the form.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgLarge -> playAudio(getTopicFolderName(topicStr))
            R.id.txtLanguage -> showLanguageDialog()
            R.id.backbutton, R.id.relBack -> closeForm()
        }
    }

    /**
     * Reloads the language from Prefs, then sets the label's background, its English name and the
     * card text height for that language. An unlisted code leaves the label and textHeight
     * unchanged. Every exception is swallowed, so a missing view leaves the screen as it was.
     */
    private fun updateLanguageLabel() {
        try {
            language = Prefs.getLanguage(this)
            when (language) {
                "cns" -> {
                    // Most languages use 80 here. Italian uses 60, because its cards show only the
                    // title line.
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Chinese (Simplified)"
                }

                "cnt" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Chinese (Traditional)"
                }

                "en" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_english)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "English"
                }

                "it" -> {
                    textHeight = 60
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_arabic)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Italian"
                }

                "de" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_german)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "German"
                }

                "es" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_spanish)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Spanish"
                }

                "fr" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_french)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "French"
                }

                "pt" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_portuguese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Portuguese"
                }

                "ar" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_arabic)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Arabic"
                }

                "nl" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_korean)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Dutch"
                }

                "ja" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_japanese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Japanese"
                }

                "ru" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_russian)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Russian"
                }

                "da" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Danish"
                }

                "po" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_portuguese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Polish"
                }

                "ko" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_korean)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Korean"
                }

                "cs" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Czech"
                }

                "sv" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_french)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Swedish"
                }

                "tr" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_german)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Turkish"
                }

                "fi" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Finnish"
                }

                "nb" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Norwegian"
                }

                "hi" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_arabic)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Hindi"
                }

                "bn" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_french)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Bengali"
                }

                "id" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_indonesia)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Indonesian"
                }

                "uk" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_french)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Ukrainian"
                }

                "hu" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_french)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Hungarian"
                }

                "ro" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_indonesia)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Romanian"
                }

                "th" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_french)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Thai"
                }

                "vi" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Vietnamese"
                }

                "gr" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_vietnamese)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Greek"
                }

                "he" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_french)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Hebrew"
                }

                "ms" -> {
                    textHeight = 80
                    (findViewById<View>(R.id.txtLanguage) as TextView).setBackgroundResource(R.drawable.language_spanish)
                    (findViewById<View>(R.id.txtLanguage) as TextView).text = "Malay"
                }
            }
            // Notifying and re-setting the adapter makes the grid rebind every visible card with
            // the new language and textHeight. Before onCreate has created the adapter, the notify
            // is skipped and setAdapter receives null.
            adapter?.notifyDataSetChanged()
            gridView.setAdapter(adapter)
        } catch (_: Exception) {
        }
    }

    /**
     * The label is refreshed only when the dialog is dismissed, so any language chosen inside it
     * appears in the grid after the dialog closes.
     */
    private fun showLanguageDialog() {
        val languageDialog = LanguageDialog(this)
        languageDialog.setOnDismissListener { dialog: DialogInterface? ->
            updateLanguageLabel()
        }
        languageDialog.show()
    }

    /**
     * Shows the stored score from Prefs in the bold font; it is read once, when onCreate runs.
     */
    private fun updateScore() {
        val txtScore = findViewById<TextView>(R.id.score)
        txtScore.setTypeface(
            FontLoader.load(
                "fonts/Dosis-Bold.ttf", this
            )
        )
        txtScore.text = Prefs.getScore(this).toString()
    }

    /**
     * Routes the back key through closeForm, so it behaves the same as the on-screen back
     * controls.
     */
    override fun onBackPressed() {
        closeForm()
    }

    /**
     * The order matters. The views and the topic come first, the adapter is set before
     * updateLanguageLabel rebinds it, and the ad banner is added last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_objectlist)
        val tv = findViewById<TextView>(R.id.form_title)
        tv.setTypeface(
            FontLoader.load(
                "fonts/Dosis-Bold.ttf", this
            )
        )
        val backButton = findViewById<ImageButton>(R.id.backbutton)
        backButton.setOnClickListener(this)
        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)
        val bundle = intent.extras
        // The launching intent must carry a "Topic" string extra. If the extras or that string are
        // missing, the !! operators throw before the screen is built.
        topicStr = bundle!!.getString("Topic")!!
        language = Prefs.getLanguage(this)

        // Both branches set 80 and 220, with 60 for "ko". The updateLanguageLabel call at the end
        // of onCreate then sets textHeight again for any listed language, so "ko" ends at 80.
        when (topicStr.lowercase()) {
            "landmarks", "flags" -> {
                textHeight = 80
                imageHeight = 220
                if (language == "ko") textHeight = 60
            }

            else -> {
                textHeight = 80
                imageHeight = 220
                if (language == "ko") textHeight = 60
            }
        }
        largeImageLayout = findViewById<RelativeLayout>(R.id.relLargeImage)
        largeImage = findViewById<ImageView>(R.id.imgLarge)
        largeImage?.setOnClickListener(this)
        // An empty image name means the topic has no large picture, so the area is hidden instead
        // of loaded.
        val imageName = getTopicImageFile(topicStr)
        if (imageName.isNotEmpty()) {
            setLargeImageHidden(false)
            // Loads the topic picture from the app's assets and resizes it to 360 by 200 pixels
            // before it goes into the large image view.
            RequestManagers.getManagerFromFragment(this)
                .load(Uri.parse("file:///android_asset/images/large_images/$imageName"))
                .apply(RequestOptions().override(360, 200))
                .into(largeImage!!)
        } else {
            setLargeImageHidden(true)
        }
        gridView = findViewById<View>(R.id.gridView) as GridView
        val vocabTopic = Topic.valueOf(topicStr)
        setTitleText(vocabTopic.displayName)
        updateScore()

        // The returned list is handed directly to the adapter, which keeps that same list and
        // indexes it by grid position.
        val words = wordsForTopic(this, topicStr)
        adapter = GridAdapter(
            this, R.layout.row_grid_objectlist, words
        )
        gridView.setAdapter(adapter)

        // Each tap creates a new player and hands it, with the tapped word, to playItem. It then
        // runs a 600 ms rubber-band animation on the tapped cell. Animation errors are ignored, so
        // a failed animation never interrupts the sound.
        gridView.setOnItemClickListener { parent: AdapterView<*>?, v: View?, position: Int, id: Long ->
            player = MediaPlayer()
            val word = adapter!!.getItem(position)!!
            playItem(this, word, null, player)

            try {
                YoYo.with(Techniques.RubberBand).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(600)
                    .repeat(0).withListener(EmptyAnimatorListener()).playOn(v)
            } catch (_: Exception) {
            }
        }
        // Called after the adapter is set, so the language it loads and the textHeight it sets
        // reach the first drawn cards through its rebind.
        updateLanguageLabel()
        // The banner is only created when the stored ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) setupAdBanner()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Releases the banner if setupAdBanner created one. When ads are removed, adView stays null
     * and nothing is done.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row is rebound without
     * searching the layout again.
     */
    class ViewHolder {
        public var titleView: TextView? = null
        public var subtitleView: TextView? = null
        public var imageView: ImageView? = null
        public var textContainer: RelativeLayout? = null
        public var containerView: RelativeLayout? = null
    }

    /**
     * An inner class, so every row reads the activity's current language, textHeight and
     * imageHeight. A change made through updateLanguageLabel therefore shows on the next rebind
     * without building a new adapter.
     */
    inner class GridAdapter(
        context: Context,
        private val layoutResId: Int,
        private val data: ArrayList<VocabWord>
    ) : ArrayAdapter<VocabWord>(context, layoutResId, data) {

        /**
         * Inflates a row only when there is nothing to recycle; otherwise it reuses the row and
         * its holder. It then rebinds the text, the heights, the subtitle visibility and the image
         * for the word at this position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder

            if (view == null) {
                // The context is cast to Activity to get its layout inflater, so the adapter must
                // be built with an Activity, as onCreate does.
                val inflater = (context as Activity).layoutInflater
                view = inflater.inflate(layoutResId, parent, false)

                holder = ViewHolder().apply {
                    titleView = view.findViewById(R.id.text)
                    subtitleView = view.findViewById(R.id.textSub)
                    imageView = view.findViewById(R.id.image)
                    textContainer = view.findViewById(R.id.relTextContainer)
                    containerView = view.findViewById(R.id.relContainer)
                    // Caps the picture at 120 pixels each way; these values are in pixels, not dp.
                    imageView!!.maxHeight = 120
                    imageView!!.maxWidth = 120
                }

                // Storing the holder in the tag is what allows the recycled branch below to cast
                // the tag back to a ViewHolder.
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val item = data[position]

            // The title is always the Italian word; only the subtitle depends on the chosen
            // language.
            holder.titleView!!.text = item.italian
            holder.subtitleView!!.text = getLocalizedName(item)

            // Both heights are set again on each bind, since a recycled row may still carry sizes
            // from an earlier language.
            holder.textContainer?.layoutParams?.height = dpToPixels(this@ObjectListForm, textHeight)
            holder.containerView?.layoutParams?.height = dpToPixels(this@ObjectListForm, imageHeight)

            // The title shrinks from 20sp down to 8sp in 1sp steps to fit its box.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.titleView!!, 8, 20, 1, TypedValue.COMPLEX_UNIT_SP)
            // The row is first reset to the Italian-only layout: the subtitle is hidden and the
            // title fills the whole text height. A recycled row therefore never keeps the previous
            // language's layout.
            holder.subtitleView!!.visibility = View.GONE
            holder.titleView!!.layoutParams?.height = dpToPixels(this@ObjectListForm, textHeight)

            // For any other language, the title is cut to 40 and the subtitle shares the rest. For
            // example, with "fr" and textHeight 80, the title gets 40 and the subtitle takes the
            // remaining space, shrinking its text from 17sp down to 8sp as needed.
            if (language != "it") {
                holder.subtitleView!!.visibility = View.VISIBLE
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.subtitleView!!, 8, 17, 1, TypedValue.COMPLEX_UNIT_SP)
                holder.titleView!!.layoutParams?.height = dpToPixels(this@ObjectListForm, 40)
            }

            // The loading drawable serves both while the picture loads and when it fails, so a
            // missing asset still leaves a card image. Pictures are decoded at 170 by 170 pixels.
            val requestOptions = RequestOptions()
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .override(170, 170)

            // The path adds ".png" to the word's imageName under the vocab assets folder.
            RequestManagers.getManagerFromFragment(this@ObjectListForm)
                .load(Uri.parse("file:///android_asset/images/vocab/${item.imageName}.png"))
                .apply(requestOptions)
                .into(holder.imageView!!)

            return view!!
        }
    }

    /**
     * All four callbacks do nothing; it exists only as the listener passed to the card click
     * animation.
     */
    class EmptyAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationStart(animation: Animator) {}

    }

}
