/*
 * Shows the menu of learning games for one vocabulary topic, or for all topics when the Topic
 * extra is "-", and starts the chosen game activity with that topic. onCreate reads the topic,
 * loads its stored progress and entry counts, styles and wires the rows, disables rows the topic
 * cannot use, and loads ads unless they were removed. A tap in onClick stores a string key in
 * menuID and then either calls openGame at once or, for some rows, first shows a loaded
 * interstitial whose dismiss or failure callback calls openGame. The same string keys index
 * progressData, which updateProgressBars turns into bar values and percentages. onResume reloads
 * that data and the score after a game returns.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.adaptiveBannerSize
import app.vocab.countDataLines
import app.vocab.countTopicEntries
import app.vocab.fileForTopic
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.loadResourceImageView
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Serves as the single click listener for its rows and buttons, telling them apart by view id.
 * menuID is lateinit, so it must be set by a tap before openGame or the interstitial callbacks
 * read it.
 */
class TopicActionsForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Topic key from the launching intent's Topic extra, set at the start of onCreate. "-" means
     * all topics; any other value must be the exact name of a Topic enum constant, because
     * onCreate passes it to Topic.valueOf.
     */
    private lateinit var topicStr: String
    /**
     * Banner created in loadBannerAd. It stays null when ads are removed, so the lifecycle methods
     * check it before pause, resume and destroy.
     */
    private var adView: com.google.android.gms.ads.AdView? = null
    /**
     * Holds an interstitial that is loaded and not yet shown. It is null before loading finishes,
     * after a failed load, and once any show outcome has been reported. onClick tests it to choose
     * between showing an ad and opening the game directly.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * String key of the last tapped game row. openGame dispatches on it, and the interstitial
     * dismiss callback reads it later, so it still holds the key of the tap that showed the ad.
     */
    private lateinit var menuID: String
    /**
     * Per-game progress counts for this topic, keyed by the same strings as menuID. For example,
     * "14" is the key that both the pronunciation bar and the SpeakForm branch use. It is filled
     * in onCreate and refreshed in onResume.
     */
    private lateinit var progressData: HashMap<String, Int>
    /**
     * Entry count of the topic. It is the max of most progress bars and the denominator of their
     * percentages, and it stays 0 for all topics.
     */
    private var maxProgress: Int = 0
    /**
     * Max for the 1Pic1Word bar only. It is counted from the topic's data file and replaced by
     * maxProgress when that count is 0.
     */
    private var maxPicProgress: Int = 0
    private lateinit var btnBookmark: ImageButton
    /**
     * Bold font applied to the title, the score and the row labels in onCreate.
     */
    private val typeface: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

    /**
     * Flips the bookmark using the button tag as the current state: 0 means not bookmarked, and
     * any other value means bookmarked. Tag and icon change only when setBookmark returns true, so
     * a failed write leaves the button showing the stored state. updateBookmarkIcon sets the tag
     * in onCreate, before any tap can reach here.
     */
    private fun toggleBookmark() {
        val db = getDatabase()
        if (btnBookmark.tag == 0) {
            if (db?.setBookmark(topicStr, true)!!) {
                btnBookmark.tag = 1
                btnBookmark.setBackgroundResource(R.drawable.bookmarked)
            }
        } else {
            if (db?.setBookmark(topicStr, false)!!) {
                btnBookmark.tag = 0
                btnBookmark.setBackgroundResource(R.drawable.unbookmarked)
            }
        }
    }

    /**
     * Shared exit for the back key and both back views.
     */
    private fun closeForm() {
        finish()
    }

    /**
     * Requests an interstitial asynchronously. The callback stores the ad on success and clears
     * the field on failure, so a tap made before loading completes opens its game with no ad.
     * NoClassDefFoundError is caught separately because it is an Error, not an Exception, and
     * would otherwise escape when an ads class cannot be loaded at runtime.
     */
    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()

            // Called from onCreate and again from the dismiss callback in showInterstitial, which
            // prepares the next ad after one has been seen.
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    this@TopicActionsForm.interstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    this@TopicActionsForm.interstitialAd = interstitialAd
                }
            })
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {
        }

    }

    /**
     * Creates a banner, adds it to the adViewContainerMain layout and starts loading it. The
     * listener hides the banner when loading fails and shows it when it loads. Any error while
     * building the banner, including a class that cannot be loaded, also hides it if the view was
     * already created.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = com.google.android.gms.ads.AdView(this)
            adView!!.adUnitId = "YOUR_BANNER_AD_UNIT_ID"

            adView!!.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            // The banner is made visible before any result arrives, and the listener then settles
            // its final visibility.
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // An AdView needs its size set before loadAd is called, so the adaptive size is
            // applied just before the request.
            adView!!.adSize = adaptiveBannerSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            // The error may be thrown before adView is assigned, so the field is checked for null.
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }


    // Any failure stops updating the remaining progress rows
    private fun updateProgressBars() {
        // Each block sets the bar's max first. If progressData has that game's key, it also sets
        // the bar value and writes the rounded percentage. For example, with maxProgress 40 and
        // progressData["14"] = 13, the pronunciation bar shows 13 of 40, and the label gets
        // 100.0*13/40 = 32.5, which Math.round turns into 33 and the code shows as "33%". A
        // missing key leaves the bar value and label as they were.
        try {
            // All topics ("-") has no visible progress rows, so the method stops before touching
            // any bar. The trim also matches a padded "-".
            if (topicStr.trim().equals("-", ignoreCase = true)) return
            val prPronunciation = findViewById<ProgressBar>(R.id.prPronunciation)
            prPronunciation.max = maxProgress
            if (progressData.containsKey("14")) {
                findViewById<ProgressBar>(R.id.prPronunciation).progress = progressData["14"]!!
                // The 100.0 factor makes the division floating-point, so a value such as 13/40 is
                // not truncated to 0 before scaling.
                findViewById<TextView>(R.id.pvPronunciation).text = (Math.round(100.0 * progressData["14"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prDictation = findViewById<ProgressBar>(R.id.prDictation)
            prDictation.max = maxProgress
            if (progressData.containsKey("15")) {
                findViewById<ProgressBar>(R.id.prDictation).progress = progressData["15"]!!
                findViewById<TextView>(R.id.pvDictation).text = (Math.round(100.0 * progressData["15"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prPickAPicture = findViewById<ProgressBar>(R.id.prPickAPicture)
            prPickAPicture.max = maxProgress
            if (progressData.containsKey("13")) {
                findViewById<ProgressBar>(R.id.prPickAPicture).progress = progressData["13"]!!
                findViewById<TextView>(R.id.pvPickAPicture).text = (Math.round(100.0 * progressData["13"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prListeningEasy = findViewById<ProgressBar>(R.id.prListeningEasy)
            prListeningEasy.max = maxProgress
            if (progressData.containsKey("5")) {
                findViewById<ProgressBar>(R.id.prListeningEasy).progress = progressData["5"]!!
                findViewById<TextView>(R.id.pvListeningEasy).text = (Math.round(100.0 * progressData["5"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prListeningMedium = findViewById<ProgressBar>(R.id.prListeningMedium)
            prListeningMedium.max = maxProgress
            if (progressData.containsKey("6")) {
                findViewById<ProgressBar>(R.id.prListeningMedium).progress = progressData["6"]!!
                findViewById<TextView>(R.id.pvListeningMedium).text = (Math.round(100.0 * progressData["6"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prListeningHard = findViewById<ProgressBar>(R.id.prListeningHard)
            prListeningHard.max = maxProgress
            if (progressData.containsKey("7")) {
                findViewById<ProgressBar>(R.id.prListeningHard).progress = progressData["7"]!!
                findViewById<TextView>(R.id.pvListeningHard).text = (Math.round(100.0 * progressData["7"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val pr1Pic1Word = findViewById<ProgressBar>(R.id.pr1Pic1Word)
            // The 1Pic1Word bar is scaled by maxPicProgress instead of maxProgress, both for its
            // max and for its percentage.
            pr1Pic1Word.max = maxPicProgress
            if (progressData.containsKey("9")) {
                findViewById<ProgressBar>(R.id.pr1Pic1Word).progress = progressData["9"]!!
                findViewById<TextView>(R.id.pv1Pic1Word).text = (Math.round(100.0 * progressData["9"]!! / maxPicProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prShuffledWord = findViewById<ProgressBar>(R.id.prShuffledWord)
            prShuffledWord.max = maxProgress
            if (progressData.containsKey("16")) {
                findViewById<ProgressBar>(R.id.prShuffledWord).progress = progressData["16"]!!
                findViewById<TextView>(R.id.pvShuffledWord).text = (Math.round(100.0 * progressData["16"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prHangman = findViewById<ProgressBar>(R.id.prHangman)
            prHangman.max = maxProgress
            if (progressData.containsKey("17")) {
                findViewById<ProgressBar>(R.id.prHangman).progress = progressData["17"]!!
                findViewById<TextView>(R.id.pvHangman).text = (Math.round(100.0 * progressData["17"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prVocabQuiz = findViewById<ProgressBar>(R.id.prVocabQuiz)
            prVocabQuiz.max = maxProgress
            if (progressData.containsKey("10")) {
                findViewById<ProgressBar>(R.id.prVocabQuiz).progress = progressData["10"]!!
                findViewById<TextView>(R.id.pvVocabQuiz).text = (Math.round(100.0 * progressData["10"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prWordBalloonEasy = findViewById<ProgressBar>(R.id.prWordBalloonEasy)
            prWordBalloonEasy.max = maxProgress
            if (progressData.containsKey("19")) {
                findViewById<ProgressBar>(R.id.prWordBalloonEasy).progress = progressData["19"]!!
                findViewById<TextView>(R.id.pvWordBalloonEasy).text = (Math.round(100.0 * progressData["19"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
            return
        }

        try {
            val prWordBalloonMedium = findViewById<ProgressBar>(R.id.prWordBalloonMedium)
            prWordBalloonMedium.max = maxProgress
            if (progressData.containsKey("20")) {
                findViewById<ProgressBar>(R.id.prWordBalloonMedium).progress = progressData["20"]!!
                // In this last block, a swallowed error ends the method anyway, because no row
                // follows.
                findViewById<TextView>(R.id.pvWordBalloonMedium).text = (Math.round(100.0 * progressData["20"]!! / maxProgress) ).toString() + '%'
            }
        } catch (e: Exception) {
        }



    }

    /**
     * Reloads progressData from the database under the lowercased topic, so that onResume shows
     * progress from games just played. For "-" or on any error, including a null database or
     * result, progressData keeps its earlier map.
     */
    private fun loadProgressData() {
        try {
            if (topicStr.trim().equals("-", ignoreCase = true)) return
            progressData = getDatabase()?.loadTopicProgress(topicStr.lowercase())!!
        } catch (e: Exception) {
        }

    }

    /**
     * The title is always shown in upper case, whatever the case of the display name.
     */
    private fun setFormTitle(strTitle: String) {
        (findViewById<View>(R.id.form_title) as TextView).text = strTitle.uppercase()
    }

    /**
     * After the reset, a row is switched off only by setting isEnabled false and showing its
     * matching overlay. A disabled view still receives touches but does not call its click
     * listener, so onClick never sees taps on these rows. Topic names are compared
     * case-insensitively. For example, "Alphabet" ends with the picture, translation, 1Pic1Word,
     * shuffled word, hangman, vocab quiz and both word balloon rows disabled, and rel8 removed.
     */
    private fun updateTopicVisibility() {
        // Reset all disabled layers first
        findViewById<View>(R.id.relPickAPictureDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relPickAPicture).isEnabled = true
        findViewById<View>(R.id.rel1Pic1WordDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.rel1Pic1Word).isEnabled = true
        findViewById<View>(R.id.relShuffledWordDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relShuffledWord).isEnabled = true
        findViewById<View>(R.id.relHangmanDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relHangman).isEnabled = true
        findViewById<View>(R.id.relVocabQuizDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relVocabQuiz).isEnabled = true
        findViewById<View>(R.id.relWordBalloonDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relWordBalloonEasy).isEnabled = true
        findViewById<View>(R.id.relWordBalloonMedium).isEnabled = true
        findViewById<View>(R.id.relOddOneOutDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relOddOneOut).isEnabled = true
        findViewById<View>(R.id.relPuzzleDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relPuzzle).isEnabled = true
        findViewById<View>(R.id.relWordTranslationDisabled).visibility = View.INVISIBLE
        findViewById<View>(R.id.relWordTranslation).isEnabled = true

        // For all topics the dictionary row is removed from the layout entirely, not just covered.
        if (topicStr.equals("-", ignoreCase = true)) {
            findViewById<View>(R.id.relDictionary).visibility = View.GONE
            // Odd One Out is also disabled for "All Topics"
            findViewById<View>(R.id.relOddOneOut).isEnabled = false
            findViewById<View>(R.id.relOddOneOutDisabled).visibility = View.VISIBLE
        }
        // These three topics lose the picture and word translation rows.
        if (topicStr.equals("Alphabet", ignoreCase = true) || topicStr.equals("DaysOfWeek", ignoreCase = true) || topicStr.equals("Easter", ignoreCase = true)) {
            findViewById<View>(R.id.relPickAPicture).isEnabled = false
            findViewById<View>(R.id.relPickAPictureDisabled).visibility = View.VISIBLE
            findViewById<View>(R.id.relWordTranslationDisabled).visibility = View.VISIBLE
            findViewById<View>(R.id.relWordTranslation).isEnabled = false
        }
        // Alphabet and DailyRoutines both lose the 1Pic1Word row.
        if (topicStr.equals("Alphabet", ignoreCase = true)) {
            findViewById<View>(R.id.rel1Pic1Word).isEnabled = false
            findViewById<View>(R.id.rel1Pic1WordDisabled).visibility = View.VISIBLE
        } else if (topicStr.equals("DailyRoutines", ignoreCase = true)) {
            findViewById<View>(R.id.rel1Pic1Word).isEnabled = false
            findViewById<View>(R.id.rel1Pic1WordDisabled).visibility = View.VISIBLE
        }
        if (topicStr.equals("Colors", ignoreCase = true)) {
            findViewById<View>(R.id.relPuzzle).isEnabled = false
            findViewById<View>(R.id.relPuzzleDisabled).visibility = View.VISIBLE
        }
        if (topicStr.equals("Alphabet", ignoreCase = true)) {
            findViewById<View>(R.id.relShuffledWord).isEnabled = false
            findViewById<View>(R.id.relShuffledWordDisabled).visibility = View.VISIBLE
            findViewById<View>(R.id.relHangman).isEnabled = false
            findViewById<View>(R.id.relHangmanDisabled).visibility = View.VISIBLE
            findViewById<View>(R.id.relVocabQuiz).isEnabled = false
            findViewById<View>(R.id.relVocabQuizDisabled).visibility = View.VISIBLE
            findViewById<View>(R.id.relWordBalloonEasy).isEnabled = false
            findViewById<View>(R.id.relWordBalloonMedium).isEnabled = false
            findViewById<View>(R.id.relWordBalloonDisabled).visibility = View.VISIBLE
            // rel8 is set to GONE, so it takes no space, unlike the rows above that are only
            // covered by overlays.
            findViewById<View>(R.id.rel8).visibility = View.GONE
        }
    }

    /**
     * Sets the button's tag and icon from the stored bookmark state. toggleBookmark reads this
     * tag, so the method must run after btnBookmark is assigned and before the first tap. A null
     * database throws here because of the non-null assertion.
     */
    private fun updateBookmarkIcon() {
        val db = getDatabase()
        val bookmarked = db?.isBookmarked(topicStr)!!
        if (bookmarked) {
            btnBookmark.tag = 1
            btnBookmark.setBackgroundResource(R.drawable.bookmarked)
        } else {
            btnBookmark.tag = 0
            btnBookmark.setBackgroundResource(R.drawable.unbookmarked)
        }
    }


    /**
     * Shows the ad only when one is loaded and does nothing otherwise. That is why onClick checks
     * interstitialAd first and calls openGame itself when no ad is ready.
     */
    private fun showInterstitial() {
        if (interstitialAd != null) {
            // Every outcome clears interstitialAd, so a loaded ad is shown at most once. After a
            // failed show there is no reload, and the game opens at once.
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                // Dismissal opens the game. It reads menuID as set by the tap that showed the ad,
                // and it queues the next interstitial.
                override fun onAdDismissedFullScreenContent() {
                    // Cleared before the reload, so the new load's callback is the only one that
                    // can set a fresh ad.
                    interstitialAd = null
                    loadInterstitialAd()
                    openGame()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    openGame()
                }

                override fun onAdShowedFullScreenContent() {
                    // Clearing the field on display means a tap during the ad cannot show it
                    // again. The game still waits for the dismiss callback.
                    interstitialAd = null
                }
            }
            // The callback is attached before show, so every outcome of this show reaches it.
            interstitialAd?.show(this)
        }
    }

    /**
     * Maps menuID to a game activity. Most keys go through startTopicIntent with only the Topic
     * extra. "19" and "20" open the same balloon game with poscount 1 or 2, "21" and "22" pass
     * words_count 8, and "82" passes words_count 6. A key with no branch starts nothing.
     */
    private fun openGame() {
        when (menuID) {
            "0" -> startTopicIntent(ObjectListForm::class.java)
            "5" -> startTopicIntent(GameEasyForm::class.java)
            "6" -> startTopicIntent(GameMediumForm::class.java)
            "7" -> startTopicIntent(GameHardForm::class.java)
            "9" -> startTopicIntent(WordGameNewForm::class.java)
            "10" -> startTopicIntent(VocabQuizForm::class.java)
            "11" -> startTopicIntent(OddOneOutForm::class.java)
            "12" -> startTopicIntent(MatchTheHalvesForm::class.java)
            "13" -> startTopicIntent(PicturePickForm::class.java)
            "14" -> startTopicIntent(SpeakForm::class.java)
            "15" -> startTopicIntent(DictationForm::class.java)
            "16" -> startTopicIntent(ShuffledWordForm::class.java)
            "17" -> startTopicIntent(HangmanForm::class.java)
            "19" -> {
                val iWordBalloon = Intent(this, WordBalloonForm::class.java)
                // Forwards the raw Topic extra from this activity's intent, which holds the same
                // string as topicStr.
                iWordBalloon.putExtra("Topic", intent.extras!!.getString("Topic"))
                iWordBalloon.putExtra("poscount", 1)
                startActivity(iWordBalloon)
            }
            "20" -> {
                val iWordBalloon = Intent(this, WordBalloonForm::class.java)
                iWordBalloon.putExtra("Topic", intent.extras!!.getString("Topic"))
                iWordBalloon.putExtra("poscount", 2)
                startActivity(iWordBalloon)
            }
            "21" -> {
                val iWordPicMatch = Intent(this, WordMatchingForm::class.java)
                iWordPicMatch.putExtra("Topic", intent.extras!!.getString("Topic"))
                iWordPicMatch.putExtra("words_count", 8)
                startActivity(iWordPicMatch)
            }
            "22" -> {
                val iPicMatch = Intent(this, PictureMemoryForm::class.java)
                iPicMatch.putExtra("Topic", intent.extras!!.getString("Topic"))
                iPicMatch.putExtra("words_count", 8)
                startActivity(iPicMatch)
            }
            "23" -> startTopicIntent(PuzzleGameForm::class.java)
            "24" -> startTopicIntent(WordTranslationQuizForm::class.java)
            "81" -> startTopicIntent(MatchGameForm::class.java)
            "82" -> {
                val iPicMatch = Intent(this, MatchGameNewForm::class.java)
                iPicMatch.putExtra("Topic", intent.extras!!.getString("Topic"))
                iPicMatch.putExtra("words_count", 6)
                startActivity(iPicMatch)
            }
            else -> { }
        }
    }

    /**
     * Starts the given activity with this screen's Topic extra copied across. The local intent
     * shadows the activity's intent, so the extra is read through getIntent().
     */
    private fun startTopicIntent(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        intent.putExtra("Topic", getIntent().getExtras()!!.getString("Topic"))
        startActivity(intent)
    }

    /**
     * Shows the stored score. Both onCreate and onResume call this, so points earned in a game
     * appear on return.
     */
    private fun updateScore() {
        val txtSc = findViewById<View>(R.id.score) as TextView
        txtSc.text = Prefs.getScore(this).toString()
    }

    /**
     * The back key closes the screen the same way as the on-screen back views.
     */
    override fun onBackPressed() {
        closeForm()
    }

    /**
     * Back and bookmark taps return early and never reach openGame. Each game row sets menuID. The
     * picture, hard listening, 1Pic1Word, shuffled word, second sound match, picture match and
     * puzzle rows first show a loaded interstitial and return, which leaves openGame to the ad
     * callback. The other rows, and those same rows when no ad is loaded, fall through to
     * openGame. An unknown view returns without changing menuID.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> {
                closeForm()
                return
            }
            R.id.btnBookmark -> {
                toggleBookmark()
                return
            }
            R.id.relDictionary -> menuID = "0"
            R.id.relPronunciation -> menuID = "14"
            R.id.relDictation -> menuID = "15"
            R.id.relPickAPicture -> {
                menuID = "13"
                // With an ad ready, the game opens only from the ad callback, and returning here
                // keeps openGame from running twice.
                if (interstitialAd != null) {
                    showInterstitial()
                    return
                }
            }
            R.id.relListeningEasy -> menuID = "5"
            R.id.relListeningMedium -> menuID = "6"
            R.id.relListeningHard -> {
                menuID = "7"
                if (interstitialAd != null) {
                    showInterstitial()
                    return
                }
            }
            R.id.rel1Pic1Word -> {
                menuID = "9"
                if (interstitialAd != null) {
                    showInterstitial()
                    return
                }
            }
            R.id.relShuffledWord -> {
                menuID = "16"
                if (interstitialAd != null) {
                    showInterstitial()
                    return
                }
            }
            R.id.relHangman -> menuID = "17"
            R.id.relVocabQuiz -> menuID = "10"
            R.id.relSoundMatchEasy -> menuID = "81"
            R.id.relSoundMatchMedium -> {
                menuID = "82"
                if (interstitialAd != null) {
                    showInterstitial()
                    return
                }
            }
            R.id.relWordBalloonEasy -> menuID = "19"
            R.id.relWordBalloonMedium -> menuID = "20"
            R.id.relWordPicMatch -> menuID = "21"
            R.id.relPicMatch -> {
                menuID = "22"
                if (interstitialAd != null) {
                    showInterstitial()
                    return
                }
            }
            R.id.relOddOneOut -> menuID = "11"
            R.id.relMathHalves -> menuID = "12"
            R.id.relPuzzle -> {
                menuID = "23"
                if (interstitialAd != null) {
                    showInterstitial()
                    return
                }
            }
            R.id.relWordTranslation -> menuID = "24"
            else -> return
        }
        openGame()
    }

    /**
     * Order matters: the layout must be set before any findViewById, the database initialised
     * before the progress and bookmark reads, maxProgress computed before updateProgressBars, and
     * btnBookmark assigned before updateBookmarkIcon.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.form_topic_action)
        val extras = intent.extras
        // A missing Topic extra, or missing extras, throws here at creation.
        topicStr = extras!!.getString("Topic")!!

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour can be set only from Lollipop on, so older devices keep the
            // theme default.
            getWindow().statusBarColor = Color.parseColor("#516395")
        }

        initDatabase(this)

        // First progress load. Later loads go through loadProgressData from onResume.
        progressData = getDatabase()?.loadTopicProgress(topicStr.lowercase())!!

        // Progress rows are only shown for a single topic, not for All Topics ("-")
        if (!topicStr.equals("-", ignoreCase = true)) {
            // For example, a topic with 30 entries whose data file yields 0 lines ends with
            // maxProgress 30 and maxPicProgress 30.
            maxProgress = countTopicEntries(this, topicStr)
            // 1Pic1Word takes its max from the topic's data file
            maxPicProgress = countDataLines(this, fileForTopic(topicStr))
            if (maxPicProgress == 0) maxPicProgress = maxProgress // fallback
        } else {
            // For all topics the progress rows are set INVISIBLE, so they keep their space in the
            // layout. Both maxima stay 0.
            findViewById<View>(R.id.relPrPronunciation).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrDictation).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrPickAPicture).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrListeningEasy).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrListeningMedium).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrListeningHard).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPr1Pic1Word).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrShuffledWord).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrHangman).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrVocabQuiz).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrWordBalloonEasy).visibility = View.INVISIBLE
            findViewById<View>(R.id.relPrWordBalloonMedium).visibility = View.INVISIBLE
        }

        findViewById<TextView>(R.id.form_title).typeface = typeface
        // The score view is cast with as?, so a view that is absent or is not a TextView skips the
        // font instead of throwing.
        val txtSc = this.findViewById<View>(R.id.score) as? TextView
        txtSc?.typeface = typeface
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<TextView>(R.id.textDictionary).typeface = typeface
        findViewById<TextView>(R.id.textPronunciation).typeface = typeface
        findViewById<TextView>(R.id.textDictation).typeface = typeface
        findViewById<TextView>(R.id.textPickAPicture).typeface = typeface
        findViewById<TextView>(R.id.textListening).typeface = typeface
        findViewById<TextView>(R.id.textListeningEasy).typeface = typeface
        findViewById<TextView>(R.id.textListeningMedium).typeface = typeface
        findViewById<TextView>(R.id.textListeningHard).typeface = typeface
        findViewById<TextView>(R.id.text1Pic1Word).typeface = typeface
        findViewById<TextView>(R.id.textShuffledWord).typeface = typeface
        findViewById<TextView>(R.id.textHangman).typeface = typeface
        findViewById<TextView>(R.id.textVocabQuiz).typeface = typeface
        findViewById<TextView>(R.id.textSoundMatch).typeface = typeface
        findViewById<TextView>(R.id.textSoundMatchEasy).typeface = typeface
        findViewById<TextView>(R.id.textSoundMatchMedium).typeface = typeface
        findViewById<TextView>(R.id.textWordBalloon).typeface = typeface
        findViewById<TextView>(R.id.textWordBalloonEasy).typeface = typeface
        findViewById<TextView>(R.id.textWordBalloonMedium).typeface = typeface
        findViewById<TextView>(R.id.textWordPicMatch).typeface = typeface
        findViewById<TextView>(R.id.textPicMatch).typeface = typeface

        findViewById<TextView>(R.id.textOddOneOut).typeface = typeface
        findViewById<TextView>(R.id.textMatchHalves).typeface = typeface
        findViewById<TextView>(R.id.textPuzzle).typeface = typeface
        findViewById<TextView>(R.id.textWordTranslation).typeface = typeface

        // The rows share this activity as their listener, and onClick dispatches on their ids.
        findViewById<RelativeLayout>(R.id.relDictionary).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relPronunciation).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relDictation).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relPickAPicture).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relListeningEasy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relListeningMedium).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relListeningHard).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rel1Pic1Word).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relShuffledWord).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relHangman).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relVocabQuiz).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relSoundMatchEasy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relSoundMatchMedium).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relWordBalloonEasy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relWordBalloonMedium).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relWordPicMatch).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relPicMatch).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relOddOneOut).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relMathHalves).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relPuzzle).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relWordTranslation).setOnClickListener(this)

        loadResourceImageView(this, findViewById<ImageView>(R.id.imgDictionary), R.drawable.act_dictionary, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgPronunciation), R.drawable.act_pronunciation, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgDictation), R.drawable.act_dictation, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgPickAPicture), R.drawable.act_pick1picture, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgListening), R.drawable.act_listening, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.img1Pic1Word), R.drawable.act_1pic1word, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgShuffledWord), R.drawable.shuffledword, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgHangman), R.drawable.savethemonkey, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgVocabQuiz), R.drawable.vocabquiz, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgSoundMatch), R.drawable.memorygame, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgWordBalloon), R.drawable.balloon_blue, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgWordPicMatch), R.drawable.wordmatching, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgPicMatch), R.drawable.picturematching, 100, 100)

        loadResourceImageView(this, findViewById<ImageView>(R.id.imgOddOneOut), R.drawable.oddoneout, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgMatchHalves), R.drawable.matchthehalves, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgPuzzle), R.drawable.puzzle, 100, 100)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgWordTranslation), R.drawable.act_word_translation, 100, 100)

        // Runs after the listeners are attached, so the listeners stay set on disabled rows, while
        // updateTopicVisibility keeps those rows from delivering clicks.
        updateTopicVisibility()

        btnBookmark = findViewById<View>(R.id.btnBookmark) as ImageButton
        btnBookmark.setOnClickListener(this)
        updateBookmarkIcon()

        // Topic.valueOf throws when topicStr is not an exact constant name, even though the checks
        // in updateTopicVisibility ignore case.
        val topicTitle = if (!topicStr.equals("-", ignoreCase = true)) Topic.valueOf(topicStr).displayName else "All Topics"
        setFormTitle(topicTitle)

        updateScore()
        // Runs after maxProgress and maxPicProgress are set, because the bar maxima and
        // percentages depend on them.
        updateProgressBars()

        // Runs after updateTopicVisibility, which had re-enabled the translation row, so this
        // language setting disables that row for any topic.
        if (Prefs.getLanguage(this) == "it") {
            findViewById<View>(R.id.relWordTranslationDisabled).visibility = View.VISIBLE
            findViewById<View>(R.id.relWordTranslation).isEnabled = false
        }

        // Banner and interstitial ads
        if (Prefs.getAdsRemoved(this) == 0) {
            // Ads load only while the stored ads-removed flag is 0. Otherwise adView and
            // interstitialAd stay null, and every row opens its game directly.
            loadBannerAd()
            loadInterstitialAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            // Releases the banner when the screen is destroyed. The interstitial needs no release
            // here.
            adView!!.destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        if (adView != null) {
            // Pauses the banner while the screen is not in the foreground, matching the resume in
            // onResume.
            adView!!.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so on first display the score and bars are
        // filled twice. On return from a game this refreshes them. Any error is swallowed, leaving
        // the screen as it was.
        try {
            updateScore()
            if (adView != null) {
                adView!!.resume()
            }
            loadProgressData()
            updateProgressBars()
        } catch (ex: Exception) {
        }
    }
}
