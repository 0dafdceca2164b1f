/*
 * Shows a searchable list of phrase pairs read from a bundled text asset, plays a phrase's audio
 * when its row is tapped, and may show a banner ad. onCreate loads the fonts and the data, binds
 * an adapter over the full list, then hooks the search box so that each edit swaps in a new
 * adapter over the matching items. Each row's content view carries its audio file name as a tag,
 * which the shared tagClickListener reads to play the sound. Touching the list hides the soft
 * keyboard.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.adaptiveBannerSize
import app.vocab.playAudio
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale

class SentencesForm : AppCompatActivity(), View.OnClickListener {

    private lateinit var player: MediaPlayer
    private lateinit var fontBold: Typeface
    private lateinit var fontNormal: Typeface
    private lateinit var txtSearch: EditText
    private lateinit var sentenceList: ListView
    private lateinit var adapter: SentenceAdapter
    /**
     * Full parsed list, filled once by loadSentences and never changed afterward; filtering builds
     * new lists and leaves this one intact.
     */
    private lateinit var data: ArrayList<SentenceItem>
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_sentences)

        // The !! makes onCreate throw if FontLoader returns null for either font.
        fontBold = FontLoader.load("fonts/Dosis-Bold.ttf", applicationContext)!!
        fontNormal = FontLoader.load("fonts/Dosis-Regular.ttf", applicationContext)!!

        sentenceList = findViewById(R.id.lstList)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        (findViewById<View>(R.id.btnClear) as ImageButton).setOnClickListener(this)

        txtSearch = findViewById(R.id.txtSearch)

        // Must run before bindAdapter and before the search watcher is attached, since both read
        // the lateinit data list.
        loadSentences()
        bindAdapter()

        txtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filterSentences(s.toString())
            }
        })

        // Returning false from hideKeyboard leaves the touch unconsumed, so the list still scrolls
        // and its rows still get clicks.
        sentenceList.setOnTouchListener { v, event -> hideKeyboard(v, event) }

        // Ads are requested only when the stored flag is exactly 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    private fun filterSentences(filter: String) {
        // An empty filter reuses data itself, so clearing the box restores every item.
        val filtered: ArrayList<SentenceItem> = if (filter.isEmpty()) {
            data
        } else {
            val matches = ArrayList<SentenceItem>()
            for (item in data) {
                // Case-insensitive substring match on the English text only. For example, typing
                // "MORN" matches "Good morning", but text from the first field never matches.
                if (item.enText.lowercase(Locale.getDefault()).contains(filter.lowercase(Locale.getDefault()))) {
                    matches.add(item)
                }
            }
            matches
        }
        // The adapter is replaced rather than updated, so the list redraws from the new list.
        adapter = SentenceAdapter(this, R.layout.row_sentence, filtered)
        sentenceList.adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> closeForm()
            // Setting empty text fires onTextChanged, which resets the list to the full data.
            R.id.btnClear -> txtSearch.setText("")
        }
    }

    private fun closeForm() {
        finish()
    }

    private fun loadSentences() {
        data = ArrayList()
        // The reader is closed by use even if parsing throws.
        assets.open("data/sentences/sentences.txt").bufferedReader().use { reader ->
            reader.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    // Each kept line must hold at least three |-separated fields; with fewer,
                    // indexing parts throws. Fields are not trimmed individually, so spaces around
                    // | stay in the text.
                    val parts = line.trim().split("|")
                    // Format: foreign text|English text|audio file
                    data.add(SentenceItem(parts[0], parts[1], parts[2]))
                }
            }
        }
    }

    private fun loadAd() {
        try {
            val container = findViewById<View>(R.id.adViewContainer) as LinearLayout
            val av = AdView(this)
            // Assigned before the listener is set so that the callbacks' adView!! is non-null.
            adView = av
            av.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            av.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            // Shown at once; the listener hides it again if loading fails.
            av.visibility = View.VISIBLE
            container.addView(av)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, which needs it.
            av.setAdSize(adaptiveBannerSize(this))
            av.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun bindAdapter() {
        try {
            // On failure the list stays without an adapter, but a later search edit will still set
            // one.
            adapter = SentenceAdapter(this, R.layout.row_sentence, data)
            sentenceList.adapter = adapter
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun hideKeyboard(v: View, event: MotionEvent): Boolean {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(txtSearch.windowToken, 0)
        } catch (ex: Exception) {
            // Ignore
        }
        return false
    }

    // ============ SENTENCE ITEM MODEL ============

    class SentenceItem(
        val foreignText: String,
        val enText: String,
        val audioFile: String
    )

    // ============ SENTENCE ADAPTER ============

    private inner class SentenceAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<SentenceItem>
    ) : ArrayAdapter<SentenceItem>(context, resource, items) {

        /**
         * Recycles row views: a new row is inflated and its ViewHolder stored in the view's tag
         * only when convertView is null, while a recycled row reuses the stored holder.
         */
        override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
            val view: View
            val holder: ViewHolder

            if (convertView == null) {
                val li = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = li.inflate(R.layout.row_sentence, null)
                holder = ViewHolder()
                holder.relContent = view.findViewById(R.id.relContent)
                holder.txtTitle = view.findViewById(R.id.txtTitle)
                holder.txtSubtitle = view.findViewById(R.id.txtSubtitle)
                // The same listener serves every row, so the row's audio file is passed through
                // the relContent tag, which is reset on every bind.
                holder.relContent.setOnClickListener(tagClickListener)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = items[position]
            // Rebinding this tag each time keeps a recycled row from playing the previous item's
            // audio.
            holder.relContent.tag = item.audioFile
            holder.txtTitle.setTypeface(fontBold)
            holder.txtSubtitle.setTypeface(fontNormal)
            holder.txtTitle.setText(item.foreignText)
            holder.txtSubtitle.setText(item.enText)

            return view
        }
    }

    // ============ ViewHolder ============

    private class ViewHolder {
        /**
         * Set once when the row is inflated and read on every later bind of that row.
         */
        lateinit var relContent: RelativeLayout
        lateinit var txtTitle: TextView
        lateinit var txtSubtitle: TextView
    }

    // ============ AUDIO TAG CLICK LISTENER ============

    private val tagClickListener = View.OnClickListener { v -> playSound(v) }

    /**
     * Reads the audio file name from the clicked view's tag, which getView set from the row's
     * item.
     */
    private fun playSound(v: View) {
        // Tag is the audio file name directly
        val audioFile = v.tag.toString()
        // A fresh MediaPlayer is created on each tap, and the field then points only to the latest
        // one.
        player = MediaPlayer()
        playAudio(applicationContext, audioFile, player)
    }
}
