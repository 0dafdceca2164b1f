/*
 * Runs a timed listening quiz for one topic: each round plays a word's audio and shows six
 * pictures, and the player taps the one that matches. onCreate builds every round up front as a
 * list of QuestionPicker objects, one per topic word. nextRound then walks roundIndex through that
 * list, restarting the 120-second GameTimer and playing the target word from a worker thread after
 * a pause. A correct tap adds 4 to the stored score, saves the word to the database under "7",
 * stops the timer and advances after 1.5 s; if the timer runs out, the round also advances. The
 * progress bar must be bound before GameTimer is constructed, and the timer must exist before the
 * first nextRound call.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.QuestionPicker
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.getEnterLeftAnimation
import app.vocab.getExitLeftAnimation
import app.vocab.initDatabase
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.showInfoDialog
import app.vocab.showKonfettiCelebration
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic
import java.util.Collections
import java.util.Locale
import nl.dionsegijn.konfetti.KonfettiView

class GameHardForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Sets the order of the rounds: the topic's words are shuffled, then reordered by
     * sortPassedWordsLast, and each entry becomes exactly one round.
     */
    private lateinit var words: ArrayList<VocabWord>
    private var currentWord: VocabWord? = null
    /**
     * Holds the rounds built once in onCreate and read by index through roundIndex.
     */
    private lateinit var rounds: ArrayList<QuestionPicker>
    /**
     * Supplies the six choices for each round and is reshuffled before each round is built, so the
     * choices vary from round to round.
     */
    private lateinit var wordPool: ArrayList<VocabWord>
    /**
     * Starts at -1 so that the first nextRound call moves it to round 0.
     */
    private var roundIndex: Int = 0
    private var correctCount: Int = 0
    /**
     * Blocks a second score in the same round and stops onResume from restarting the countdown
     * once the round is answered.
     */
    private var answered: Boolean = false
    private lateinit var topic: String
    private var adView: AdView? = null
    private lateinit var imgListen: ImageButton
    private lateinit var picButton1: ImageButton
    private lateinit var picButton2: ImageButton
    private lateinit var picButton3: ImageButton
    private lateinit var picButton4: ImageButton
    private lateinit var picButton5: ImageButton
    private lateinit var picButton6: ImageButton
    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    private lateinit var infoPane: RelativeLayout
    /**
     * Gets a new MediaPlayer before each sound, whether the sound is the spoken word, the replay,
     * or the correct or wrong feedback.
     */
    private lateinit var player: MediaPlayer
    private var timer: GameTimer? = null
    /**
     * Is only read, in onFinish; while it stays false, a timer that runs out moves the game to the
     * next round.
     */
    private var advanced: Boolean = false
    private lateinit var progressBar: ProgressBar

    /**
     * Gives each round 120 000 ms; with 100 ms ticks, the bar gets about 1 200 updates per round.
     */
    private val totalMillis: Int = 120 * 1000
    private val tickMillis: Int = 100

    /**
     * Is an inner class so that it can update the activity's progress bar, which counts down from
     * max to 0; the constructor writes to progressBar, so that view must already be bound.
     */
    private inner class GameTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        init {
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }
        override fun onTick(millisUntilFinished: Long) {
            progressBar.progress = millisUntilFinished.toInt()
        }
        /**
         * Does nothing once the activity is finishing, so a closed screen never starts another
         * round.
         */
        override fun onFinish() {
            try {
                if (!isFinishing) {
                    progressBar.progress = 0
                    if (!advanced) {
                        advanceRound()
                    }
                }
            } catch (e: Exception) {
                // swallow
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_game_hard)
        // Both non-null assertions throw if the activity is started without a "Topic" extra.
        val extras = intent.extras!!
        topic = extras.getString("Topic")!!
        initDatabase(this)
        scoreText = findViewById<TextView>(R.id.score)
        scoreText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        infoText = findViewById<TextView>(R.id.txtInfo1)
        infoText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        imgListen = findViewById<ImageButton>(R.id.imgListen)
        picButton1 = findViewById<ImageButton>(R.id.imgPic1)
        picButton2 = findViewById<ImageButton>(R.id.imgPic2)
        picButton3 = findViewById<ImageButton>(R.id.imgPic3)
        picButton4 = findViewById<ImageButton>(R.id.imgPic4)
        picButton5 = findViewById<ImageButton>(R.id.imgPic5)
        picButton6 = findViewById<ImageButton>(R.id.imgPic6)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        infoPane = findViewById<RelativeLayout>(R.id.relInfo)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        val title = findViewById<TextView>(R.id.form_title)
        title.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        // The topic "-" shows the title "Hard"; any other value goes through the enum's valueOf,
        // which throws for a name that Topic does not define.
        val name: String = if (!topic.equals("-", ignoreCase = true)) Topic.valueOf(topic).displayName else "Hard"
        title.text = name
        imgListen.setOnClickListener { v -> imgListen_Click(v) }
        picButton1.setOnClickListener { v -> imgPic_Click(v) }
        picButton2.setOnClickListener { v -> imgPic_Click(v) }
        picButton3.setOnClickListener { v -> imgPic_Click(v) }
        picButton4.setOnClickListener { v -> imgPic_Click(v) }
        picButton5.setOnClickListener { v -> imgPic_Click(v) }
        picButton6.setOnClickListener { v -> imgPic_Click(v) }
        roundIndex = -1
        correctCount = 0
        answered = false
        // The two lists come from separate calls: words is shuffled once below, while wordPool is
        // reshuffled for every round.
        wordPool = wordsForTopic(this, topic)
        words = wordsForTopic(this, topic)
        rounds = ArrayList()
        Collections.shuffle(words)
        // If the database is missing or the lookup fails, the exception is ignored and words keeps
        // its plain shuffled order.
        try {
            val db = getDatabase()!!
            val topicKey = topic.trim().lowercase(Locale.getDefault())
            val passed = db.loadWords(topicKey, "7")
            words = sortPassedWordsLast(passed, words)
        } catch (e: Exception) {}
        // Requests six words from the freshly shuffled pool around each word; showRoundChoices
        // later reads exactly indices 0 to 5.
        for (i in words.indices) {
            Collections.shuffle(wordPool)
            currentWord = words[i]
            val round = QuestionPicker()
            round.pickWords(6, wordPool, currentWord)
            rounds.add(round)
        }
        // Must come before nextRound, which calls timer!!.start().
        timer = GameTimer(totalMillis.toLong(), tickMillis.toLong())
        updateScore()
        infoText.text = "Listen & pick the right image"
        // With roundIndex at -1 this shows round 0; if the topic has no words, rounds.size - 1 is
        // -1, the check -1 < -1 fails, and the finished dialog appears at once.
        nextRound()
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgParrot), R.drawable.alligator_funny, 160, 160)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgLeaves), R.drawable.leaves, 160, 160)
        YoYo.with(Techniques.Shake)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgParrot))
        YoYo.with(Techniques.Wobble)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgLeaves))
        // The banner is loaded only when getAdsRemoved returns 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    /**
     * Adds a banner to the container and hides it if loading fails; NoClassDefFoundError is an
     * Error rather than an Exception, so it needs its own catch.
     */
    private fun loadAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this).apply {
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) { adView!!.visibility = View.GONE }
                    override fun onAdLoaded() { adView!!.visibility = View.VISIBLE }
                }
                visibility = View.VISIBLE
            }
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd, which the Mobile Ads SDK requires.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * For example, with 10 rounds and roundIndex 8, the check 8 < 9 passes and round 9 is shown;
     * at roundIndex 9 the check fails and the game ends.
     */
    private fun nextRound() {
        if (roundIndex < rounds.size - 1) {
            answered = false
            showInfo(-1, false, "")
            // The 500 ms delay lets the 400 ms exit animation started just above finish before the
            // instruction pane slides back in.
            android.os.Handler().postDelayed({
                showInfo(2, true, "Listen & pick the right image")
            }, 500)
            roundIndex++
            showRoundChoices()
            // CountDownTimer.start begins again from the full 120 s, so each round gets the whole
            // time.
            timer!!.start()
            Thread { delayThenPlayWord() }.start()
        } else {
            // No round is left to answer: a tap on the last round's pictures scores nothing more.
            answered = true
            showFinishedDialog()
        }
    }

    // Plays the spoken word of the new round after a short pause.
    private fun delayThenPlayWord() {
        // The sleep runs on a worker thread so the UI keeps responding, and the playback is then
        // posted back to the main thread.
        try { Thread.sleep(1000) } catch (e: InterruptedException) { e.printStackTrace() }
        runOnUiThread { playCurrentWord() }
    }

    /**
     * Reads roundIndex when it runs, so if the round changes during the pause, the newer round's
     * word is played.
     */
    private fun playCurrentWord() {
        player = MediaPlayer()
        val item = rounds[roundIndex].target!!
        playItem(this, item, null, player)
    }

    /**
     * Style 0 uses the success background, 1 the wrong background and 2 the info background; any
     * other style with visible true sets the text and shows the pane, then returns without
     * animating it. When visible is false, the style is ignored.
     */
    private fun showInfo(style: Int, visible: Boolean, text: String) {
        val composer: YoYo.AnimationComposer
        if (visible) {
            infoText.text = text
            infoPane.visibility = View.VISIBLE
            when (style) {
                0 -> {
                    infoPane.setBackgroundResource(R.drawable.success_pane)
                    composer = YoYo.with(getEnterLeftAnimation())
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                1 -> {
                    infoPane.setBackgroundResource(R.drawable.wrong_pane)
                    composer = YoYo.with(getEnterLeftAnimation())
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                2 -> {
                    infoPane.setBackgroundResource(R.drawable.info_pane)
                    composer = YoYo.with(getEnterLeftAnimation())
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                else -> return
            }
        } else {
            composer = YoYo.with(getExitLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Sets INVISIBLE only after the exit slide ends; INVISIBLE keeps the
                        // pane's layout space, so the screen does not shift.
                        android.os.Handler().post { infoPane.visibility = View.INVISIBLE }
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
        }
        composer.playOn(infoPane)
    }

    /**
     * Is the entry point the countdown uses when a round runs out of time.
     */
    private fun advanceRound() {
        nextRound()
    }

    /**
     * Shows the total stored in Prefs, not this session's correctCount.
     */
    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    /**
     * Needs at least six words in the round. Each button's tag is reset to "0" first, so last
     * round's answer cannot still score.
     */
    private fun showRoundChoices() {
        val words = rounds[roundIndex].words!!
        loadVocabImageButton(this, picButton1, words[0].imageName, 180, 180)
        loadVocabImageButton(this, picButton2, words[1].imageName, 180, 180)
        loadVocabImageButton(this, picButton3, words[2].imageName, 180, 180)
        loadVocabImageButton(this, picButton4, words[3].imageName, 180, 180)
        loadVocabImageButton(this, picButton5, words[4].imageName, 180, 180)
        loadVocabImageButton(this, picButton6, words[5].imageName, 180, 180)
        picButton1.setBackgroundColor(Color.TRANSPARENT)
        picButton2.setBackgroundColor(Color.TRANSPARENT)
        picButton3.setBackgroundColor(Color.TRANSPARENT)
        picButton4.setBackgroundColor(Color.TRANSPARENT)
        picButton5.setBackgroundColor(Color.TRANSPARENT)
        picButton6.setBackgroundColor(Color.TRANSPARENT)
        picButton1.tag = "0"
        picButton2.tag = "0"
        picButton3.tag = "0"
        picButton4.tag = "0"
        picButton5.tag = "0"
        picButton6.tag = "0"
        // Tag "1" marks the button that shows the spoken word.
        val imageButtons = arrayOf(picButton1, picButton2, picButton3, picButton4, picButton5, picButton6)
        // Both sides are lowercased and also compared ignoring case. Only the first match gets tag
        // "1"; if nothing matches, no picture can score this round.
        val correctWord = rounds[roundIndex].target!!.word.lowercase(Locale.getDefault())
        for (i in imageButtons.indices) {
            if (words[i].word.lowercase(Locale.getDefault()).equals(correctWord, ignoreCase = true)) {
                imageButtons[i].tag = "1"
                break
            }
        }
    }

    /**
     * The dialog's only action closes the game.
     */
    private fun showFinishedDialog() {
        val confirmDialog = showInfoDialog(this, "You've finished the max level.", 150)
        val btnYes = confirmDialog.findViewById<Button>(R.id.btnYES)
        btnYes.setOnClickListener {
            exitGame()
            confirmDialog.dismiss()
        }
    }

    private fun exitGame() { finish() }

    /**
     * If there are no rounds, roundIndex stays -1 and the resulting exception is ignored.
     */
    fun imgListen_Click(v: View) {
        try {
            player = MediaPlayer()
            playItem(this, rounds[roundIndex].target!!, null, player)
        } catch (e: Exception) {}
    }

    /**
     * A wrong tap only turns the picture pink and plays a sound, with no penalty and no check of
     * answered, so the player can keep trying until the right picture is found.
     */
    fun imgPic_Click(v: View) {
        try {
            val isAnswer = v.tag.toString().equals("1", ignoreCase = true)
            if (isAnswer) {
                if (answered) return
                answered = true
                v.setBackgroundColor(Color.rgb(0xB5, 0xFF, 0xBE))
                val konfetti: KonfettiView = findViewById(R.id.viewKonfetti)
                showKonfettiCelebration(this, konfetti, v)
                player = MediaPlayer.create(this, R.raw.correct)
                playAudioAsync(player)
                correctCount++
                Prefs.addScore(this, 4)
                // Adds the same 4 points to a separate counter in addition to the Prefs score.
                setCounter(getCounter() + 4)
                accumulateHours(this)
                showInfo(0, true, rounds[roundIndex].target!!.description)
                val db = getDatabase()
                if (db != null) {
                    db.addWord(rounds[roundIndex].target!!, topic.lowercase(Locale.getDefault()), "7")
                }
                // Cancelling here keeps onFinish from starting another round during the 1.5 s
                // pause.
                timer!!.cancel()
                updateScore()
                Thread { delayThenAdvance() }.start()
            } else {
                v.setBackgroundColor(Color.rgb(0xFF, 0xC6, 0xC0))
                player = MediaPlayer.create(this, R.raw.piano_do)
                playAudioAsync(player)
            }
        } catch (e: Exception) {}
    }

    // Leaves time for the success feedback before the next round starts.
    private fun delayThenAdvance() {
        try { Thread.sleep(1500) } catch (e: InterruptedException) { e.printStackTrace() }
        // A game left during the pause goes no further.
        runOnUiThread { if (!isFinishing) nextRound() }
    }

    /**
     * Back simply closes the game, with no confirmation.
     */
    override fun onBackPressed() { exitGame() }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> exitGame()
        }
    }

    /**
     * Cancelling the timer stops onFinish from firing after the screen is gone.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try {
            if (adView != null) adView!!.destroy()
            timer?.cancel()
        } catch (e: Exception) {}
    }

    override fun onPause() {
        // The ad is paused and resumed along with the activity. So is the round's countdown: it
        // starts again from the full time, unless the round is already answered.
        if (adView != null) adView!!.pause()
        timer?.cancel()
        super.onPause()
    }

    /**
     * Cancels before starting so only one countdown runs; on the first resume after onCreate, the
     * round-0 timer that nextRound started is restarted from the full 120 s.
     */
    override fun onResume() {
        super.onResume()
        if (adView != null) adView!!.resume()
        timer?.cancel()
        if (!answered) timer?.start()
    }
}
