/*
 * Shows the phrases of one topic, read from an asset text file, and plays a phrase's audio clip
 * when its row is tapped. onCreate reads the topic id and title from the intent extras and wires
 * the buttons. It then fills the list through loadPhrases, shows the stored score, and loads a
 * banner unless ads are removed. readPhrases turns the file into SpeakingPhrase objects, and
 * PhraseAdapter draws them, showing rows with an empty phrase id as plain labels. A row tap goes
 * through itemClickListener to playAudio, which uses the playing flag so that one clip plays at a
 * time and marks the row so the adapter highlights it.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.adaptiveBannerSize
import java.io.BufferedReader
import java.io.InputStreamReader

class LearnSpeakingPhrasesForm : AppCompatActivity(), View.OnClickListener {
    private var phrases: ArrayList<SpeakingPhrase>? = null
    private val boldFont: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private val regularFont: Typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)
    private var phraseList: ListView? = null
    private var phraseAdapter: PhraseAdapter? = null
    private var topicId: String = ""
    private lateinit var player: MediaPlayer
    /**
     * Set while a clip is being prepared or played. playAudio returns at once while it is true,
     * and it is cleared on completion or when setting up the player fails.
     */
    private var playing: Boolean = false
    private var adView: AdView? = null

    private fun exitForm() {
        finish()
    }

    private fun loadAd() {
        try {
            // Any error, including a missing ads class, hides the banner if its view was already
            // created.
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }
                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder()
                .build()
            // The size is set before loadAd, as the banner needs a size before it can load.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (_: NoClassDefFoundError) {
            adView?.setVisibility(View.GONE)
        } catch (_: Exception) {
            adView?.setVisibility(View.GONE)
        }
    }

    private fun loadPhrases() {
        // If the file cannot be read, readPhrases returns null and phrases!! throws, so the list
        // is left without an adapter.
        try {
            phrases = readPhrases(this, "speaking/$topicId.txt")
            phraseAdapter = PhraseAdapter(this, R.layout.row_speaking_phrase, phrases!!)
            phraseList!!.setAdapter(phraseAdapter)
        } catch (_: Exception) { }
    }

    /**
     * Skips blank lines and lines starting with "//" and splits the rest on '|' into id, English
     * and foreign text, without trimming the fields. Any read error gives null rather than a
     * partial list.
     */
    private fun readPhrases(context: Context, filePath: String?): ArrayList<SpeakingPhrase>? {
        try {
            val phraseList = ArrayList<SpeakingPhrase>()
            // Read the file
            val assets = context.assets
            val inputStream = assets.open(filePath!!)
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line = reader.readLine()
            while (line != null) {
                if (!line.trim().startsWith("//") && line.trim().isNotEmpty()) {
                    val fields = line.split('|')
                    if (fields.size > 1) {
                        // For example, "3|Hello|Ciao" gives id "3", English "Hello" and foreign
                        // "Ciao". "3|Hello" gives an empty foreign text.
                        phraseList.add(SpeakingPhrase(fields[1], fields.getOrElse(2) { "" }, fields[0], false, -1))
                    } else {
                        // A line without '|' becomes a label row: its trimmed text goes into
                        // english and its id is empty.
                        phraseList.add(SpeakingPhrase(line.trim(), "", "", false, -1))
                    }
                }
                line = reader.readLine()
            }
            reader.close()
            inputStream.close()
            return phraseList
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * sentenceID is a file name under speaking_audios, and position indexes phrases. The row is
     * marked first. Playback starts in the prepared listener after prepareAsync, and the
     * completion listener releases the player and clears the mark.
     */
    fun playAudio(sentenceID: String, position: Int) {
        try {
            if (playing) return
            playing = true
            phrases!![position].playing = true
            phraseAdapter!!.notifyDataSetChanged()

            player = MediaPlayer()
            player.setOnCompletionListener {
                playing = false
                it.release()
                phrases!![position].playing = false
                phraseAdapter!!.notifyDataSetChanged()
            }
            player.setOnPreparedListener { it.start() }
            val afd = assets.openFd("speaking_audios/$sentenceID")
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // MediaPlayer allows the caller to close the descriptor once setDataSource returns.
            afd.close()
            player.prepareAsync()
        } catch (exception: Exception) {
            // A failed setup resets the flag and the highlight, so the next tap can try again.
            playing = false
            phrases!![position].playing = false
            phraseAdapter!!.notifyDataSetChanged()
        }
    }

    private val itemClickListener = View.OnClickListener {
        val phrase = it.tag as SpeakingPhrase
        // The tag is the SpeakingPhrase set in getView. With topic "food" and id "3", this asks
        // for "food.3.mp3".
        playAudio("$topicId.${phrase.phraseId}.mp3", phrase.position)
    }

    private fun showScore() {
        val score = findViewById<TextView>(R.id.score)
        score.text = Prefs.getScore(this).toString()
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        lateinit var txtPhrase: TextView
        lateinit var txtSubPhrase: TextView
        lateinit var txtLabel: TextView
        lateinit var relPhrase: LinearLayout
    }

    private inner class PhraseAdapter(
        context: Context,
        layoutResourceId: Int,
        private val phrases: ArrayList<SpeakingPhrase>
    ) :
        ArrayAdapter<SpeakingPhrase>(context, layoutResourceId, phrases) {
        /**
         * Rows are recycled. Every visibility, text and background is set on each bind so that a
         * reused row does not keep the previous phrase's state.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            var holder: ViewHolder?
            if (convertView == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.row_speaking_phrase, null)
                holder = ViewHolder()

                // get text view
                holder.txtPhrase = convertView.findViewById<TextView>(R.id.txtPhrase)
                holder.txtSubPhrase = convertView.findViewById<TextView>(R.id.txtSubPhrase)
                holder.relPhrase = convertView.findViewById<LinearLayout>(R.id.relPhrase)
                // The listener is attached once per inflated row. The phrase it acts on comes from
                // the tag, which is refreshed on each bind.
                holder.relPhrase.setOnClickListener(itemClickListener)
                holder.txtLabel = convertView.findViewById<TextView>(R.id.txtLabel)
                convertView.setTag(holder)
            } else holder = convertView.tag as ViewHolder?
            val phrase = phrases[position]
            // Stores the row index on the phrase, so that a tap can pass it to playAudio, which
            // uses it to find and unmark the entry.
            phrase.position = position

            if (phrase.phraseId != "") {
                holder?.relPhrase?.tag = phrase
                holder?.relPhrase?.visibility = View.VISIBLE
                holder?.txtLabel?.visibility = View.INVISIBLE
                holder?.txtPhrase?.typeface = boldFont
                holder?.txtPhrase?.text = phrase.foreign
                holder?.txtSubPhrase?.text = phrase.english
                holder?.txtSubPhrase?.typeface = regularFont
                // Gray is set first, and blue replaces it only for the phrase now playing.
                holder?.relPhrase?.setBackgroundColor(Color.parseColor("#757577"))
                if (phrase.playing) holder?.relPhrase
                    ?.setBackgroundColor(Color.parseColor("#4EA9F4"))
            } else {
                // Label rows set no tag, so their phrase block carries whatever tag was left on it
                // by an earlier bind.
                holder?.relPhrase?.visibility = View.INVISIBLE
                holder?.txtLabel?.visibility = View.VISIBLE
                holder?.txtLabel?.text = phrase.english
            }
            return convertView
        }
    }

    /**
     * english and foreign hold the two texts, and an empty phraseId marks a label row. playing and
     * position change at run time, and position starts at -1 until the adapter binds the row.
     */
    class SpeakingPhrase(phraseEn: String, phraseFo: String, phraseID: String, playing: Boolean, position: Int) {
        val english: String = phraseEn
        val foreign: String = phraseFo
        val phraseId: String = phraseID
        var playing: Boolean = playing
        var position: Int = position
    }

    override fun onBackPressed() {
        exitForm()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner along with the activity.
        adView?.destroy()
    }

    /**
     * Both back controls close the form. The recording button opens the same topic with its title.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton ->
                exitForm()
            R.id.relBack ->
                exitForm()
            // The same topic's phrases, with a recorder for each.
            R.id.btnRecording -> startActivity(
                Intent(this, LearnSpeakingWithRecordingForm::class.java)
                    .putExtra("topic_id", topicId)
                    .putExtra("title", intent.extras!!.getString("title"))
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_learn_speaking_phrases)

        // topic_id is required here: a missing extra throws on !!, and the id names both the
        // phrase file and the audio files.
        topicId = intent.extras!!.getString("topic_id")!!
        findViewById<TextView>(R.id.form_title).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.score) as? TextView)?.typeface = boldFont




        findViewById<TextView>(R.id.form_title).text = intent.extras!!.getString("title")
        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<View>(R.id.btnRecording).setOnClickListener(this)
        phraseList = findViewById<ListView>(R.id.lstList)

        loadPhrases()
        showScore()

        // Ads are loaded only when the stored flag is 0.
        if (Prefs.getAdsRemoved(this) == 0)
            loadAd()
    }

}
