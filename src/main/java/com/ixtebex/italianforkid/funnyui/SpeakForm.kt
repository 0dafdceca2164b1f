/*
 * Runs a pronunciation drill. It shows one vocabulary word at a time with its phonetic text and
 * picture, plays its audio on request, and sends the user's speech to the platform recognizer set
 * to Italian. onCreate loads the topic's words, shuffles them, moves words already stored under
 * the "14" key to the end, and shows index 0; the navigation buttons move currentIndex with
 * wrap-around. The recognizer's answer returns through onActivityResult and is compared with the
 * current word. A match plays a sound, stores the word, and adds 6 points to the score.
 */
package com.ixtebex.italianforkid.funnyui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.bumptech.glide.request.RequestOptions
import com.ixtebex.italianforkid.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.hasPermissions
import app.vocab.initDatabase
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic

import java.util.Collections

class SpeakForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Comes from the "Topic" intent extra. "-" selects every word and shows "Everything"; any
     * other value must be a Topic enum name because Topic.valueOf is applied to it. It is also
     * lowercased as the database key.
     */
    private lateinit var topic: String
    /**
     * Stays -1 until onCreate sets it to 0; showCurrentWord ignores any index outside the list.
     */
    private var currentIndex = -1
    private var adView: AdView? = null
    private var wordList: ArrayList<VocabWord>? = null
    /**
     * onActivityResult matches this code so that unrelated activity results are ignored.
     */
    private val speechRequestCode = 9910
    /**
     * Replaced by a new player for each feedback sound and each listen tap.
     */
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var textWord: TextView
    private lateinit var textPhonetic: TextView
    private lateinit var btnPicture: ImageButton
    private lateinit var textInfo: TextView
    private lateinit var relReward: RelativeLayout
    private lateinit var textScoreReward: TextView
    private lateinit var txtScore: TextView

    private fun requestRecordPermission() {
        val permission = Manifest.permission.RECORD_AUDIO
        // Asks only when the permission is not yet granted, using request code 1. Nothing waits
        // for the user's answer.
        if (!hasPermissions(this, permission))
            ActivityCompat.requestPermissions(this, arrayOf(permission), 1)
    }

    /** Compares the recognized text with the word, ignoring punctuation, case and surrounding spaces; rewards a match. */
    private fun checkPronunciation(spokenText: String, realText: String): String {
        // Only ?, ., ! and , are removed, and trim drops spaces and control characters. For
        // example, "Buongiorno!" becomes "buongiorno" and matches a spoken "buongiorno."
        // Apostrophes and accents are kept, so they must match exactly.
        val realTextProcessed = realText.replace("?", "").replace(".", "").replace("!", "").replace(",", "").lowercase().trim { it <= ' ' }
        val spokenTextProcessed = spokenText.replace("?", "").replace(".", "").replace("!", "").replace(",", "").lowercase().trim { it <= ' ' }
        val compareResult = realTextProcessed.equals(spokenTextProcessed, true)
        val message: String

        if (compareResult) {
            // Each result creates a new player for its own feedback sound.
            mediaPlayer = MediaPlayer.create(this, R.raw.correct)
            mediaPlayer.playAudioAsync()
            updateScoreText()

            val helper = getDatabase()
            // Saves the word under the lowercased topic with the "14" key. onCreate reads the same
            // key back to move these words to the end of later sessions.
            helper?.addWord(wordList!![currentIndex], topic.lowercase(), "14")
            textInfo.setTextColor(Color.rgb(52, 171, 81))
            // Adds the 6 points to both the stored score and the counter. updateScoreLabel then
            // shows the new total, because the earlier updateScoreText ran before the points were
            // added.
            Prefs.addScore(this, 6)
            setCounter(getCounter() + 6)
            accumulateHours(this)
            updateScoreLabel()

            // Reveals the "+6" badge. showCurrentWord hides it again on the next navigation.
            relReward.visibility = View.VISIBLE
            textScoreReward.text = "+6"
            message = "AWESOME!\nYour pronunciation is correct."
        } else {
            mediaPlayer = MediaPlayer.create(this, R.raw.wrong)
            mediaPlayer.playAudioAsync()

            textInfo.setTextColor(Color.rgb(198, 48, 51))
            message = "WRONG!\nTRY AGAIN"
        }

        // The caller puts this text into textInfo, whose color was set above.
        return message
    }

    /**
     * Adds a banner to the container; it is shown when loaded and hidden on failure. Any
     * exception, or a missing ads class, hides the view and lets the form continue.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)

            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }

            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()

            // The size is set before loadAd because the ads library needs a size before loading.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /** Starts the speech recognizer with the word as prompt */
    private fun startSpeechRecognition(word: String) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
        // Italian recognition makes the returned text use the same spelling as the stored word.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT")
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Repeat Word:\n" + word)

        try {
            // The result arrives in onActivityResult under speechRequestCode.
            startActivityForResult(intent, this.speechRequestCode)
        } catch (e: ActivityNotFoundException) {
            // This runs when no app can handle the recognizer intent.
            Toast.makeText(this, getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads a drawable into the button with a loading placeholder. When width and height are both
     * 0, no resize is applied; otherwise the image is resized to them. A failure leaves the view
     * unchanged.
     */
    private fun loadButtonImage(view: ImageButton?, id: Int, width: Int, height: Int) {
        try {
            if (width == 0 && height == 0) {
                with(RequestManagers.getManagerFromFragment(this)) {
                    load(id)
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading))
                        .into(view!!)
                }
            } else {
                with(RequestManagers.getManagerFromFragment(this)) {
                    load(id)
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(width, height))
                        .into(view!!)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same loading rules as loadButtonImage, but the target is an ImageView.
     */
    private fun loadRewardIcon(view: ImageView?, id: Int, width: Int, height: Int) {
        try {
            if (width == 0 && height == 0) {
                with(RequestManagers.getManagerFromFragment(this)) {
                    load(id)
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading))
                        .into(view!!)
                }
            } else {
                with(RequestManagers.getManagerFromFragment(this)) {
                    load(id)
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.loading)
                                .override(width, height))
                        .into(view!!)
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun updateScoreText() {
        // Reads the persisted score so the label matches the stored total.
        val score = Prefs.getScore(this)
        txtScore.text = score.toString()
    }

    private fun updateScoreLabel() {
        val score = Prefs.getScore(this)
        txtScore.text = score.toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed recognition leaves the prompt text as it was.
        if (requestCode == this.speechRequestCode && resultCode == RESULT_OK && data != null) {
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first, top-ranked candidate is compared; other alternatives are ignored.
            val spokenText = results!![0]
            val spellingText = wordList!![currentIndex].word.lowercase()
            val message = this.checkPronunciation(spokenText, spellingText)
            textInfo.text = message
        }
    }

    private fun showCurrentWord() {
        // This guard keeps the initial -1 or an out-of-range index from reading the list.
        if (currentIndex >= 0 && currentIndex < wordList!!.size) {
            val word = wordList!![currentIndex]
            textWord.text = word.word.lowercase()
            textPhonetic.text = word.phonetic
            with(RequestManagers.getManagerFromFragment(this)) {
                // Loads the picture from the assets folder at images/vocab/<imageName>.png,
                // resized to 200x200.
                load(Uri.parse("file:///android_asset/images/vocab/" + word.imageName + ".png"))
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(200, 200))
                    .into(btnPicture)
            }

            // Resets the prompt to gray "Tap to Speak" so each word starts without the previous
            // result.
            textInfo.setTextColor(Color.rgb(160, 168, 163))
            textInfo.text = "Tap to Speak"
            relReward.visibility = View.INVISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPicture, R.id.btnListen -> {
                // A new player is passed to playItem on every tap.
                mediaPlayer = MediaPlayer()
                val word = wordList!![currentIndex]
                playItem(this, word, null, mediaPlayer)
            }
            R.id.btnNext -> {
                // Wraps from the last word to the first; with 5 words, index 4 goes to 0.
                currentIndex = if (currentIndex < wordList!!.size - 1) currentIndex + 1 else 0
                showCurrentWord()
            }
            R.id.btnPrevious -> {
                // Wraps from the first word to the last; with 5 words, index 0 goes to 4.
                currentIndex = if (currentIndex > 0) currentIndex - 1 else wordList!!.size - 1
                showCurrentWord()
            }
            R.id.relBack, R.id.backbutton, R.id.btnExit -> finish()
            R.id.btnSpeak -> {
                // Without permission, the tap only triggers the request and returns. The user must
                // tap again after granting.
                if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    this.requestRecordPermission()
                    return
                } else startSpeechRecognition(wordList!![currentIndex].word.lowercase())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_speak)
        // The activity requires a "Topic" string extra.
        val extras = intent.extras!!
        topic = extras.getString("Topic")!!
        // The database must be initialized before the getDatabase calls in this method and in
        // checkPronunciation.
        initDatabase(this)

        val headerTitle = findViewById<TextView>(R.id.form_title)
        val font = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        headerTitle.typeface = font
        // Compares with "-" ignoring case; only other values go through Topic.valueOf.
        val title = if (!topic.equals("-", true)) {
            Topic.valueOf(topic).displayName
        } else "Everything"
        headerTitle.text = title

        // init form
        textWord = findViewById<TextView>(R.id.textWord)
        textPhonetic = findViewById<TextView>(R.id.textPhonetic)
        btnPicture = findViewById<ImageButton>(R.id.btnPicture)
        textInfo = findViewById<TextView>(R.id.textInfo)
        relReward = findViewById<RelativeLayout>(R.id.relReward)
        textScoreReward = findViewById<TextView>(R.id.textScoreReward)
        txtScore = findViewById<TextView>(R.id.score)

        // setting listener
        findViewById<View>(R.id.btnListen).setOnClickListener(this)
        findViewById<View>(R.id.btnPicture).setOnClickListener(this)
        findViewById<View>(R.id.btnPrevious).setOnClickListener(this)
        findViewById<View>(R.id.btnNext).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<RelativeLayout>(R.id.relBack)).setOnClickListener(this)
        findViewById<View>(R.id.btnSpeak).setOnClickListener(this)
        loadButtonImage(findViewById<ImageButton>(R.id.btnSpeak), R.drawable.start_record, 100, 100)
        loadButtonImage(findViewById<ImageButton>(R.id.btnListen), R.drawable.headphone, 80, 80)
        loadRewardIcon(findViewById<ImageView>(R.id.imgRewardIcon), R.drawable.favorite, 80, 80)

        // The list is shuffled first and then passed words are moved last, so each group keeps a
        // random order. If loading fails, the shuffled list is used as is.
        wordList = wordsForTopic(this, topic)
        Collections.shuffle(wordList!!)
        try {
            val helper = getDatabase()
            wordList = sortPassedWordsLast(helper!!.loadWords(topic.trim().lowercase(), "14"), wordList!!)
        } catch (e: Exception) {
        }

        // Starts at the first word of the reordered list.
        currentIndex = 0

        showCurrentWord()
        // The score label and the banner are set up only when permission is already granted.
        // Otherwise only the permission prompt runs in this call.
        if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO))
            this.requestRecordPermission()
        else {
            updateScoreText()

            // A stored value of 0 means ads are not removed, so the banner is loaded.
            if (Prefs.getAdsRemoved(this) == 0) {
                this.loadBannerAd()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the banner with the activity; it is null when no banner was created.
        if (adView != null) adView!!.pause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the banner when the activity returns.
        if (adView != null) adView!!.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            if (adView != null) {
                // Releases the banner; any exception from destroy is ignored.
                adView!!.destroy()
            }
        } catch (e: Exception) {
        }
    }

}
