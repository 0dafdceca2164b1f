/*
 * Shows a searchable list of vocabulary words, loaded once in onCreate through wordsForTopic with
 * "-", where each row shows the Italian word, its topic name and a translation chosen by the
 * language code read from Prefs. Each change to the search box rebuilds the adapter from a
 * filtered copy of contentList, and the clear button rebuilds it from the full list. Rows keep
 * their VocabWord in view tags so that three shared click listeners can find the tapped word and
 * play it, open an image dialog or open a meaning popup. Touching the list hides the keyboard.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.italianforkid.R
import com.ixtebex.italianforkid.WordMeaningDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.adaptiveBannerSize
import app.vocab.loadVocabImageView
import app.vocab.playItem
import app.vocab.wordsForTopic

class WordListActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var list: ListView
    private lateinit var loading: TextView
    private lateinit var searchTextBox: EditText
    private lateinit var adView: AdView
    /**
     * Stays "" until onCreate reads Prefs, and with "" both topicTextFor and wordTextFor return
     * empty text.
     */
    private var language: String = ""
    /**
     * Filled once in onCreate and never changed afterwards; both the filter and the adapter use !!
     * on it, so a null here throws inside reloadWords.
     */
    private var contentList: ArrayList<VocabWord>? = null
    private lateinit var adapter: WordListAdapter
    /**
     * Replaced by a new MediaPlayer on every play tap, so it only ever refers to the most recent
     * playback.
     */
    private lateinit var player: MediaPlayer

    /**
     * Created once for each activity and shared by every row; each one passes this activity to a
     * companion function together with the tapped view.
     */
    private val playListener = View.OnClickListener { view -> onPlayClick(this, view) }
    private val detailListener = View.OnClickListener { view -> onDetailClick(this, view) }
    private val popupListener = View.OnClickListener { view -> onPopupClick(this, view) }

    /**
     * Does a case-insensitive substring match on the italian field only, using the default locale;
     * for example "CA" matches "cane" and "amica" but not "gatto". Empty text returns contentList
     * itself rather than a copy.
     */
    private fun filteredWordList(searchText: String): ArrayList<VocabWord>? {
        if (searchText.isEmpty()) {
            return contentList
        }
        val filteredWords: ArrayList<VocabWord> = ArrayList()
        // A null contentList with non-empty search text throws here, and reloadWords catches the
        // error.
        for (item in contentList!!) {
            if (item.italian.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) {
                filteredWords.add(item)
            }
        }
        return filteredWords
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wordlist)
        language = Prefs.getLanguage(this)

        list = findViewById<View>(R.id.lstList) as ListView
        loading = findViewById<View>(R.id.loading) as TextView
        searchTextBox = findViewById<View>(R.id.txtSearch) as EditText
        loading.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        loading.visibility = View.VISIBLE
        // Only afterTextChanged does work, so each edit, including setText from the clear button,
        // rebuilds the list once with the filter applied.
        searchTextBox.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                reloadWords(applyFilter = true, searchText = s.toString())
            }
        })
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<View>(R.id.clearbutton).setOnClickListener(this)
        // Has to run before the first reloadWords, because the adapter constructor dereferences
        // the list with !!.
        contentList = wordsForTopic(this, "-")

        reloadWords(applyFilter = false, searchText = "")
        list.setOnTouchListener { v, event -> onListTouch(this, v, event) }
        // Ads are requested only when the ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAds()
        }
    }

    /**
     * Builds the banner in code, adds it to the container, sets the adaptive size and then
     * requests an ad; the listener hides the banner if loading fails and shows it once an ad
     * arrives.
     */
    private fun loadAds() {
        try {
            val mAdViewLayout = findViewById<View>(R.id.adViewContainer) as LinearLayout
            adView = AdView(this)
            adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView.adListener = object : AdListener() {

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView.visibility = View.VISIBLE
                }
            }
            adView.visibility = View.VISIBLE
            mAdViewLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.setAdSize(adaptiveBannerSize(this))
            adView.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView.visibility = View.GONE
        } catch (e: Exception) {
            adView.visibility = View.GONE
        }
    }

    /**
     * A new adapter is created for every reload instead of filtering the existing one; the !! on
     * items makes a null list throw during construction.
     */
    private inner class WordListAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<VocabWord>?
    ) : ArrayAdapter<VocabWord>(context, textViewResourceId, items!!) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ContentViewHolder

            // Inflates and wires listeners only for a fresh row, and recycled rows reuse the
            // holder stored in the view tag.
            if (view == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.wordlist_row, null)
                holder = ContentViewHolder()
                holder.setListenButton(view.findViewById<View>(R.id.imgListen) as ImageButton?)
                holder.getListenButton()!!.setOnClickListener(playListener)
                holder.setImageView(view.findViewById<View>(R.id.imgImage) as TextView?)
                holder.getImageView()!!.setOnClickListener(detailListener)
                view.tag = holder
            } else {
                holder = view.tag as ContentViewHolder
            }
            val item = items!![position]
            // Tags are reset on every bind because a recycled row would otherwise still carry the
            // word of its previous position.
            holder.getListenButton()!!.tag = item
            holder.getImageView()!!.tag = item

            // These TextViews are looked up on each bind instead of being cached in the holder,
            // and the null checks let the code work with a layout that lacks any of them.
            var title = view!!.findViewById<View>(R.id.word) as TextView?
            if (title != null) {
                title.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this@WordListActivity))
            }
            title?.text = item.italian
            title = view.findViewById<View>(R.id.topic) as TextView?
            if (title != null) {
                title.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this@WordListActivity))
            }
            title?.text =
                topicTextFor(Topic.valueOf(item.topic))
            // The phonic view shows the translation, and tapping it opens the meaning popup for
            // this row's word.
            title = view.findViewById<View>(R.id.phonic) as TextView?
            title?.text =
                wordTextFor(item)
            title?.tag = item
            title?.setOnClickListener(popupListener)
            return view
        }
    }

    /**
     * Caches the listen button and the R.id.imgImage TextView of one row, which are the only views
     * that need a listener and a tag.
     */
    private class ContentViewHolder {

        private var listenButton: ImageButton? = null
        private var imageView: TextView? = null

        fun getImageView(): TextView? {
            return imageView
        }

        fun setImageView(image: TextView?) {
            imageView = image
        }

        fun getListenButton(): ImageButton? {
            return listenButton
        }

        fun setListenButton(listen: ImageButton?) {
            listenButton = listen
        }
    }

    /**
     * Builds an adapter from either the filtered or the full list and attaches it; any exception
     * is swallowed, which leaves the previous adapter in place, and the finally block hides the
     * loading text in every case.
     */
    private fun reloadWords(applyFilter: Boolean, searchText: String) {
        try {
            if (applyFilter) {
                val filteredWords = filteredWordList(searchText)
                adapter = WordListAdapter(
                    this,
                    R.layout.wordlist_row,
                    filteredWords
                )
            } else {
                adapter = WordListAdapter(
                    this,
                    R.layout.wordlist_row,
                    contentList
                )
            }
            list.adapter = adapter
        } catch (e: Exception) {
        } finally {
            loading.visibility = View.GONE
        }
    }

    /**
     * Picks the Topic label method for the stored language code, and any unknown code gives "".
     * The codes are matched exactly as written, including "po", "gr", "cnt" and "cns", so the
     * stored preference has to use these same strings.
     */
    private fun topicTextFor(topic: Topic): String {
        return when (language) {
            "en" -> topic.english()
            "bn" -> topic.bengali()
            "hi" -> topic.hindi()
            "ar" -> topic.arabic()
            "vi" -> topic.vietnamese()
            "ro" -> topic.romanian()
            "uk" -> topic.ukrainian()
            "tr" -> topic.turkish()
            "ru" -> topic.russian()
            "ms" -> topic.malay()
            "he" -> topic.hebrew()
            "id" -> topic.indonesian()
            "fr" -> topic.french()
            "po" -> topic.polish()
            "nb" -> topic.norwegian()
            "sv" -> topic.swedish()
            "fi" -> topic.finnish()
            "gr" -> topic.greek()
            "nl" -> topic.dutch()
            "da" -> topic.danish()
            "hu" -> topic.hungarian()
            "de" -> topic.german()
            "cs" -> topic.czech()
            "it" -> topic.italian()
            "th" -> topic.thai()
            "ko" -> topic.korean()
            "ja" -> topic.japanese()
            "cnt" -> topic.chineseTraditional()
            "cns" -> topic.chineseSimplified()
            "es" -> topic.spanish()
            "pt" -> topic.portuguese()
            else -> ""
        }
    }

    /**
     * Uses the same set of language codes as topicTextFor, so a row's topic and translation always
     * come from the same language.
     */
    private fun wordTextFor(word: VocabWord): String {
        return when (language) {
            "en" -> word.english
            "bn" -> word.bengali
            "hi" -> word.hindi
            "ar" -> word.arabic
            "vi" -> word.vietnamese
            "ro" -> word.romanian
            "uk" -> word.ukrainian
            "tr" -> word.turkish
            "ru" -> word.russian
            "ms" -> word.malay
            "he" -> word.hebrew
            "id" -> word.indonesian
            "fr" -> word.french
            "po" -> word.polish
            "nb" -> word.norwegian
            "sv" -> word.swedish
            "fi" -> word.finnish
            "gr" -> word.greek
            "nl" -> word.dutch
            "da" -> word.danish
            "hu" -> word.hungarian
            "de" -> word.german
            "cs" -> word.czech
            "it" -> word.italian
            "th" -> word.thai
            "ko" -> word.korean
            "ja" -> word.japanese
            "cnt" -> word.chineseTraditional
            "cns" -> word.chineseSimplified
            "es" -> word.spanish
            "pt" -> word.portuguese
            else -> ""
        }
    }

    /**
     * Opens a new dialog on each tap, with the word as title and the image loaded by the word's
     * imageName, and the OK button dismisses it.
     */
    private fun showWordDialog(content: VocabWord) {
        val keyDialog = Dialog(this)
        keyDialog.setContentView(R.layout.vocab_dialog)
        keyDialog.setTitle(content.word)
        loadVocabImageView(
            this,
            keyDialog.findViewById<ImageView>(R.id.image),
            content.imageName
        )
        val dialogButton =
            keyDialog.findViewById<Button>(R.id.dialogButtonOK)
        dialogButton.setOnClickListener { view -> dismissDialog(keyDialog, view) }
        keyDialog.show()
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * The back button and the relBack layout both close the activity, while the clear button only
     * resets the search.
     */
    override fun onClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.backbutton) {
            finish()
        } else if (viewId == R.id.clearbutton) {
            // Returns when the box is already empty, so the list is not rebuilt for nothing.
            if (searchTextBox.text.toString().isEmpty()) {
                return
            }
            // setText fires afterTextChanged, which already rebuilds from contentList because an
            // empty filter returns the full list; the next line then rebuilds it again without the
            // filter.
            searchTextBox.setText("")
            reloadWords(applyFilter = false, searchText = "")
        } else if (viewId == R.id.relBack) {
            finish()
        }
    }

    /**
     * The handlers take the activity as an explicit parameter, which gives them access to its
     * private members and keeps each listener lambda to a single call.
     */
    companion object {

        /**
         * Creates a fresh MediaPlayer for each tap and stores it in the activity before handing it
         * to playItem together with the tapped row's word.
         */
        private fun onPlayClick(activity: WordListActivity, view: View) {
            activity.player = MediaPlayer()
            val content = view.tag as VocabWord
            playItem(activity, content, null, activity.player)
        }

        /**
         * The word comes from the tag that getView set on this row.
         */
        private fun onDetailClick(activity: WordListActivity, view: View) {
            val content = view.tag as VocabWord
            activity.showWordDialog(content)
        }

        private fun onPopupClick(activity: WordListActivity, view: View) {
            // The dialog looks up the row word's English text in the English dictionary.
            val dlg = WordMeaningDialog(activity, (view.tag as VocabWord).english)
            dlg.show()
        }

        // Hides the soft keyboard when the list is touched; the touch itself is not consumed.
        private fun onListTouch(activity: WordListActivity, v: View, event: MotionEvent): Boolean {
            // Returns false on both the normal path and the exception path, so scrolling and row
            // clicks still reach the list.
            var result = false
            try {
                val imm: InputMethodManager =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                // Uses the search box's window token because the keyboard belongs to that field,
                // and the flag 0 requests no extra hide options.
                imm.hideSoftInputFromWindow(activity.searchTextBox.windowToken, 0)
                result = false
            } catch (e: Exception) {
            }
            return result
        }

        /**
         * The view parameter is not used; it exists only so the function matches the
         * click-listener lambda.
         */
        private fun dismissDialog(keyDialog: Dialog, view: View?) {
            keyDialog.dismiss()
        }
    }
}
