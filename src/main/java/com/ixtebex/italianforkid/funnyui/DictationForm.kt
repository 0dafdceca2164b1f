/*
 * A spelling-dictation screen: each word of a topic is played aloud, and the learner spells it by
 * tapping shuffled letter tiles. onCreate loads and orders the word list, then loadNextWord builds
 * the tiles for the word at currentIndex and plays it. Each tap goes through appendLetter to
 * checkAnswer, which on a match locks the tiles, adds 5 points and saves the word through the
 * database. letterButtons records, in tap order, the tile behind each typed letter so
 * removeLastLetter can undo one step, and isPlayingAudio stops playbacks from overlapping.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.bumptech.glide.RequestBuilder

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.ixtebex.italianforkid.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import com.bumptech.glide.request.RequestOptions

import org.apmem.tools.layouts.FlowLayout

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.animateTada
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.getExitLeftAnimation
import app.vocab.initDatabase
import app.vocab.playAudioAsync
import app.vocab.setCounter
import app.vocab.sortPassedWordsLast
import app.vocab.spToPx
import app.vocab.wordsForTopic

import java.util.Collections
import java.util.Locale
import java.util.Random

/**
 * Acts as its own click listener for the fixed controls; letter tiles are created at runtime and
 * get their own lambda listeners in addLetterButton.
 */
class DictationForm : AppCompatActivity(), View.OnClickListener {
    // region --- Fields ---
    private lateinit var topic: String
    /**
     * Filled in onCreate: shuffled first, then passed to sortPassedWordsLast with the words
     * already saved for the topic, and reshuffled again whenever loadNextWord finds the index past
     * the end.
     */
    private lateinit var words: ArrayList<VocabWord>
    /**
     * Index into words for the word being spelled; onClick wraps it to 0 after the last word.
     */
    private var currentIndex = 0
    /**
     * Reset to 5 for every word and decremented only when playWordAudio is called with playOrCount
     * set to true.
     */
    private var listenCount = 5

    // Widget references
    private lateinit var btnNext: Button
    private lateinit var btnHelp: ImageButton
    private lateinit var btnListen: ImageButton
    private lateinit var btnClearAnswer: ImageButton
    private lateinit var flexBoxButtons: FlowLayout
    private lateinit var answerView: TextView
    private lateinit var relReward: RelativeLayout
    private lateinit var textScoreReward: TextView
    private lateinit var scoreView: TextView
    private lateinit var relInfo: RelativeLayout
    private lateinit var relHelp: RelativeLayout

    // Letter buttons list
    private var letterButtons: ArrayList<Button?>? = null

    // Components
    private var ad: AdView? = null
    /**
     * Answer text colour while spelling; loadNextWord restores it for each new word.
     */
    private val colorAnswerDefault = Color.rgb(24, 61, 184)
    /**
     * Answer text colour after a correct match, set in checkAnswer.
     */
    private val colorAnswerCorrect = Color.rgb(40, 174, 51)
    /**
     * Pool for the random filler tiles, so filler tiles only ever show these 20 letters; the
     * word's own letters come from the word itself.
     */
    private val alphabet = arrayOf(
        "a", "b", "c", "d", "e", "f", "g", "h", "i",
        "l", "m", "n", "o", "p", "q", "r", "s", "t",
        "u", "v"
    )
    /**
     * Set true when playWordAudio starts and cleared by the completion callback, by any failure or
     * by loadNextWord; playCurrentWord ignores taps while it is true.
     */
    private var isPlayingAudio = false
    /**
     * Set true on a correct answer and cleared when the next word loads.
     */
    private var isAnswered = false
    /**
     * Measured once in onCreate; addLetterButton gives larger tiles when it exceeds 4.7.
     */
    private var screenSizeInInches = 0.0

    // Audio player
    private lateinit var audioPlayer: MediaPlayer
    // endregion

    // region --- Listeners & Helpers ---
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_dictation)
        // Both the extras and the "Topic" string are force-unwrapped, so starting this screen
        // without them throws.
        topic = intent.extras!!.getString("Topic")!!
        initDatabase(this)
        screenSizeInInches = getScreenSizeInInches()

        // Header
        val tvTitle = findViewById<TextView>(R.id.form_title)
        tvTitle.setTypeface(
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        )
        // The topic "-" stands for all words and is titled "Everything"; any other value must
        // match a Topic constant name exactly, or valueOf throws.
        tvTitle.text = if (topic.equals("-", ignoreCase = true)) {
            "Everything" 
        } else {
            Topic.valueOf(topic).displayName
        }
        // Back button
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // Load reward icon
        loadImage(findViewById<ImageView>(R.id.imgRewardIcon), R.drawable.favorite, 60, 60)

        // Reward UI
        relReward = findViewById<RelativeLayout>(R.id.relReward)
        textScoreReward = findViewById<TextView>(R.id.textReward)
        // The reward label shows the same 5 points that checkAnswer adds on each correct word.
        textScoreReward.setText("+5")
        scoreView = findViewById<TextView>(R.id.score)

        // Controls
        btnNext = findViewById<Button>(R.id.btnNext)
        btnListen = findViewById<ImageButton>(R.id.imgListen)
        btnClearAnswer = findViewById<ImageButton>(R.id.imgClearAnswer)
        answerView = findViewById<TextView>(R.id.txtAnswer)
        flexBoxButtons = findViewById<FlowLayout>(R.id.flowButtons)

        // Info overlay
        relInfo = findViewById<RelativeLayout>(R.id.relInfo)
        findViewById<TextView>(R.id.txtInfo).typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        // The info pane stays hidden until the success animation in checkAnswer reveals it.
        relInfo.visibility = View.INVISIBLE

        // Help overlay container
        relHelp = findViewById<RelativeLayout>(R.id.relHelp)
        btnHelp = findViewById<ImageButton>(R.id.btnHelp)

        // Click listeners
        relHelp.setOnClickListener(this)
        btnHelp.setOnClickListener(this)
        findViewById<Button>(R.id.btnHelpInfo).setOnClickListener(this)
        btnNext.setOnClickListener(this)
        btnListen.setOnClickListener(this)
        btnClearAnswer.setOnClickListener(this)
        // The clear button stays hidden until at least one letter has been typed.
        btnClearAnswer.visibility = View.INVISIBLE


        // Data
        words = wordsForTopic(this, topic)
        // Shuffling happens before the reordering so words in the same group still come in random
        // order.
        words.shuffle()
        // If loading saved words or reordering throws, the shuffled list is kept as it is.
        try {
            val practiced = getDatabase()!!.loadWords(
                topic.trim().lowercase(Locale.getDefault()), "15"
            )
            words = sortPassedWordsLast(practiced, words)
        } catch (_: Exception) {
        }


        // Start
        currentIndex = 0
        loadNextWord()

        // Load Ad
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    // Diagonal of the display in inches
    private fun getScreenSizeInInches(): Double {
        // Diagonal worked from pixels and dpi: 1080 x 1920 px at 420 dpi gives 2.57 and 4.57
        // inches, so sqrt(6.61 + 20.90) ≈ 5.24 inches.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val widthInches = metrics.widthPixels.toDouble() / metrics.xdpi.toDouble()
        val heightInches = metrics.heightPixels.toDouble() / metrics.ydpi.toDouble()
        return Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0))
    }


    // Playback complete callback
    private fun onPlaybackComplete(mp: MediaPlayer) {
        // Frees the finished player and clears the flag so the listen button can play again.
        isPlayingAudio = false
        mp.release()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.relBack, R.id.backbutton -> finish()
            R.id.btnNext -> {
                // Moves forward by one and wraps: with 10 words, index 9 goes back to 0, and
                // loadNextWord then keeps the current order because 0 is in range.
                currentIndex = if (currentIndex < words!!.size - 1) currentIndex + 1 else 0
                loadNextWord()
            }

            // Tapping the visible hint button types the hinted last letter into the answer.
            R.id.btnHelpInfo -> fillLastLetter()
            R.id.relHelp, R.id.btnHelp -> showLastLetterHint()
            R.id.imgListenCount, R.id.imgListen -> playCurrentWord()
            R.id.imgClearAnswer -> removeLastLetter()
        }
    }

    /**
     * Replays the current word unless a playback is still running; any error is swallowed.
     */
    private fun playCurrentWord() {
        try {
            if (!isPlayingAudio) {
                val w: VocabWord = words!!.get(currentIndex)
                playWordAudio(w, false)
            }
        } catch (_: Exception) {
        }
    }


    /**
     * Tiles are disabled once used, so each tile adds its letter only once; the answer is capped
     * at 30 characters.
     */
    private fun appendLetter(clicked: Button) {
        try {
            if (answerView.text.toString().length < 30) {
                answerView.text = answerView.text.toString() + clicked.text
                // The tile is recorded before checkAnswer runs so an undo can re-enable it later.
                letterButtons!!.add(clicked)
                btnClearAnswer.visibility = View.VISIBLE
                setLetterEnabled(clicked, false)
                // The answer is checked after every letter, so a match is caught as soon as the
                // last correct tile is tapped.
                checkAnswer()
            }
        } catch (_: Exception) {
        }
    }


    private fun addLetterButton(letter: String) {
        // Tiles get 24 px more on screens above 4.7 inches diagonal.
        var extraPadding = 26
        if (screenSizeInInches > 4.7f) extraPadding = 50
        val btn = Button(this)
        btn.text = letter.uppercase(Locale.getDefault())
        // Auto-sizing between 1 and 200 dip in steps of 1 lets the letter fill the square tile
        // whatever its size.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            btn,
            1,
            200,
            1,
            TypedValue.COMPLEX_UNIT_DIP
        )
        btn.setTextColor(Color.rgb(52, 53, 54))
        btn.setPadding(0, 0, 0, 0)
        btn.setBackgroundResource(R.drawable.button0)
        // Square side in pixels: if spToPx(30) returned 90 on a device, tiles would be 140 px on a
        // large screen and 116 px otherwise.
        val sizePx: Int = spToPx(30f, this) + extraPadding
        val lp: ViewGroup.MarginLayoutParams = FlowLayout.LayoutParams(sizePx, sizePx)
        // Only left and top margins are set, giving a 10 px gap between tiles and rows.
        lp.setMargins(10, 10, 0, 0)
        btn.layoutParams = lp
        btn.gravity = Gravity.CENTER
        btn.setOnClickListener { v -> onLetterButtonClick(v) }
        flexBoxButtons.addView(btn)
    }

    private fun onLetterButtonClick(v: View) {
        appendLetter(v as Button)
    }

    /**
     * Appends the trimmed word's last letter after whatever is typed, so it completes the answer
     * only when the rest already matches: for "casa" with "CAS" typed the answer becomes "CASA"
     * and is accepted.
     */
    private fun fillLastLetter() {
        try {
            btnClearAnswer.visibility = View.VISIBLE
            val cur: VocabWord = words!!.get(currentIndex)
            // The hint letter is appended without disabling a button; it records no tile (null)
            // in letterButtons, so clearing it re-enables none.
            answerView.text = answerView.text.toString() + cur.word.trim().last().toString()
                .uppercase()
            letterButtons!!.add(null)
            checkAnswer()
        } catch (_: Exception) {
        }
    }

    /**
     * Does nothing on a mismatch; only a full match triggers the success steps below.
     */
    private fun checkAnswer() {
        // Get the answer and trim
        val userAnswer = answerView.text.toString().trim()
        val correctAnswer: VocabWord = words!!.get(currentIndex)

        // Compare word
        if (userAnswer.equals(correctAnswer.word.trim(), ignoreCase = true)) {
            relInfo.setBackgroundResource(R.drawable.success_pane)

            // The pane is made visible when the animation starts rather than before, so it appears
            // together with the slide-in.
            YoYo.with(Techniques.BounceInLeft)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // Posting defers the visibility change to the next message on this
                        // thread's looper instead of running it inside the animator callback.
                        val handler = Handler()
                        handler.post {
                            try {
                                relInfo.setVisibility(View.VISIBLE)
                            } catch (_: Exception) {
                            }
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                }).playOn(relInfo)

            // Set text color to success
            answerView.setTextColor(colorAnswerCorrect)

            // Change clear button to check icon
            loadImage(btnClearAnswer, R.drawable.tick, 60, 60)
            // Disabled so the accepted answer can no longer be shortened.
            btnClearAnswer.setEnabled(false)

            // Disable letter buttons
            setLettersEnabled(false)

            // Show next button
            btnNext.visibility = View.VISIBLE

            // Update score
            Prefs.addScore(this, 5)
            // A separate counter from the stored score, raised by the same 5 points.
            setCounter(getCounter() + 5)
            accumulateHours(this)
            // The shown score is read back from Prefs after the increase.
            scoreView.setText(Prefs.getScore(this).toString())

            // Mark as answered
            isAnswered = true

            // Enable listen button
            btnListen.setEnabled(true)
            loadImage(btnListen, R.drawable.pronounce, 100, 100)

            // Show reward
            relReward.visibility = View.VISIBLE

            // Play success sound
            audioPlayer = MediaPlayer.create(applicationContext, R.raw.worddone)
            playAudioAsync(audioPlayer)

            // Animate reward
            animateTada(findViewById<View>(R.id.relReward))

            // Save progress
            val db = getDatabase()
            // When getDatabase returns null the word is not saved; otherwise it is stored under
            // the lowercased topic.
            db?.addWord(words!!.get(currentIndex), topic.lowercase(Locale.getDefault()), "15")
        }
    }

    /**
     * Undo of one step: removes the last character and pops the matching letterButtons entry, so
     * typing "CA" from tiles C and A and undoing leaves "C" with tile A enabled again.
     */
    private fun removeLastLetter() {
        try {
            val len = answerView.text.toString().length
            if (len == 0) return
            val text = answerView.text.toString()
            answerView.text = text.substring(0, text.length - 1)
            val last = letterButtons!!.get(letterButtons!!.size - 1)
            // A null entry marks a hinted letter, so no tile needs re-enabling.
            if (last != null) setLetterEnabled(last, true)
            letterButtons!!.removeAt(letterButtons!!.size - 1)
            if (answerView.text.toString().length == 0) btnClearAnswer.visibility =
                View.INVISIBLE
        } catch (_: Exception) {
            // If the tap record and the text fall out of step and the lookup throws, every tile is
            // enabled again instead.
            setLettersEnabled(true)
        }
    }

    /**
     * Swaps the help trigger for the hint button; for "casa" the button reads "'A' is the last
     * letter", and tapping it then types that letter.
     */
    private fun showLastLetterHint() {
        try {
            relHelp.visibility = View.INVISIBLE
            val hint = findViewById<Button>(R.id.btnHelpInfo)
            hint.visibility = View.VISIBLE
            val cur: VocabWord = words!!.get(currentIndex)
            // A blank word makes last() throw, which is caught so the hint simply does not appear.
            val last = cur.word.trim().last().toString().uppercase()
            hint.text = "'$last' is the last letter"
        } catch (_: Exception) {
        }
    }

    /**
     * Walks every child of the tile container and touches only Buttons.
     */
    private fun setLettersEnabled(enabled: Boolean) {
        for (i in 0 until flexBoxButtons.childCount) {
            val child = flexBoxButtons.getChildAt(i)
            if (child is Button) {
                setLetterEnabled(child, enabled)
            }
        }
    }

    private fun setLetterEnabled(b: Button, enabled: Boolean) {
        b.setEnabled(enabled)
        // The background changes along with the enabled state so used tiles look different.
        b.setBackgroundResource(if (enabled) R.drawable.button0 else R.drawable.button0_disabled)
    }

    /**
     * The banner is shown when loaded and removed from layout when loading fails; any failure
     * while setting it up, including missing ad library classes, also hides it.
     */
    private fun loadAd() {
        try {
            val container = findViewById<LinearLayout>(R.id.adViewContainerMain)
            ad = AdView(this)
            ad!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            ad!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    ad!!.setVisibility(View.VISIBLE)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    ad!!.setVisibility(View.GONE)
                }
            }
            ad!!.setVisibility(View.VISIBLE)
            container.addView(ad)
            val request = AdRequest.Builder().build()
            // The size is set before loadAd, which needs it to build the request.
            ad!!.adSize = adaptiveBannerSize(this)
            ad!!.loadAd(request)
        } catch (nd: NoClassDefFoundError) {
            ad?.visibility = View.GONE
        } catch (e: Exception) {
            ad?.visibility = View.GONE
        }
    }

    /**
     * Plays the bundled asset "audio/<audioName lowercased>.mp3", so audioName "Casa" opens
     * "audio/casa.mp3"; a word flagged as missing audio just clears the flag.
     */
    private fun playWordAudio(w: VocabWord, playOrCount: Boolean) {
        try {
            isPlayingAudio = true
            if (playOrCount) listenCount--
            if (!w.isAudioMissing) {
                // openFd reads the asset straight from the package through a descriptor plus
                // offset and length, which works only for assets stored uncompressed.
                val afd = assets.openFd("audio/" + w.audioName.lowercase(Locale.getDefault()) + ".mp3")
                val offset = afd.startOffset
                val length = afd.length
                val player = MediaPlayer()
                try {
                    player.setDataSource(afd.fileDescriptor, offset, length)
                    // Prepared synchronously, so the player is ready before start() is called.
                    player.prepare()
                } catch (e: Exception) {
                    // A player that failed to prepare is released here, and the exception goes on
                    // to the outer catch, which clears the flag.
                    player.release()
                    throw e
                } finally {
                    // The descriptor is closed whether or not prepare succeeded; the player no
                    // longer needs it once setDataSource has returned.
                    afd.close()
                }
                player.start()
                // A started player is released in the completion callback, which also clears
                // isPlayingAudio.
                player.setOnCompletionListener { mp ->
                    onPlaybackComplete(mp)
                }
            } else isPlayingAudio = false
        } catch (_: Exception) {
            isPlayingAudio = false
        }
    }

    /**
     * Hides the help trigger and shows it again with a bounce 3 seconds later on the main thread,
     * so each new word starts without it.
     */
    private fun hideHelp() {
        relHelp.visibility = View.INVISIBLE
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ showHelpBounce() }, 3000)
    }

    private fun showHelpBounce() {
        relHelp.visibility = View.VISIBLE
        YoYo.with(Techniques.BounceInRight)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .playOn(relHelp)
    }

    /**
     * Loads a drawable into the button: width and height both 0 keep the natural size, anything
     * else resizes it to width x height px; a loading image shows while it loads or if it fails.
     */
    private fun loadImage(iv: ImageButton, resId: Int, width: Int, height: Int) {
        try {
            val request: RequestBuilder<*> = if (width == 0 && height == 0) {
                RequestManagers.getManagerFromFragment(this).load(resId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                    )
            } else {
                RequestManagers.getManagerFromFragment(this).load(resId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(width, height)
                    )
            }
            request.into(iv)
        } catch (_: Exception) {
        }
    }

    /**
     * ImageView version of the loader above; ImageButton arguments resolve to the more specific
     * overload, and both behave the same way.
     */
    private fun loadImage(iv: ImageView, resId: Int, width: Int, height: Int) {
        try {
            val request: RequestBuilder<*> = if (width == 0 && height == 0) {
                RequestManagers.getManagerFromFragment(this).load(resId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                    )
            } else {
                RequestManagers.getManagerFromFragment(this).load(resId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(width, height)
                    )
            }
            request.into(iv)
        } catch (_: Exception) {
        }
    }

    /**
     * Resets all per-word state and rebuilds the tiles, so it must run after words and
     * currentIndex are set.
     */
    private fun loadNextWord() {
        // Cycle index
        if (currentIndex >= words.size) {
            currentIndex = 0
            Collections.shuffle(words)
        }
        // Returns on an empty list: with size 0 the index is reset to 0, and 0 > -1 stops here
        // before any lookup.
        if (currentIndex > words.size - 1) return

        // Reset help UI
        findViewById<Button>(R.id.btnHelpInfo).visibility = View.INVISIBLE
        hideHelp()

        // Animate info panel out
        YoYo.with(getExitLeftAnimation())
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(300)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    val handler = Handler()
                    handler.post { relInfo.visibility = View.INVISIBLE }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).playOn(relInfo)

        // Hide reward and clear answer
        relReward.visibility = View.INVISIBLE
        answerView.text = ""

        // Reset listen counter
        listenCount = 5
        loadImage(btnListen, R.drawable.pronounce, 100, 100)

        // Reset text color and clear button
        answerView.setTextColor(colorAnswerDefault)
        // Sizes 0 and 0 load the clear icon at its natural size.
        loadImage(btnClearAnswer, R.drawable.places_ic_clear, 0, 0)
        btnClearAnswer.setEnabled(true)
        btnClearAnswer.visibility = View.INVISIBLE
        btnNext.setText("Next Vocabulary")

        // Update score
        val score = Prefs.getScore(this)
        scoreView.setText(score.toString())

        // Reset state flags
        isPlayingAudio = false
        isAnswered = false

        // Initialize or clear letter buttons list
        if (letterButtons == null) {
            letterButtons = ArrayList()
        } else {
            letterButtons!!.clear()
        }

        val current: VocabWord = words.get(currentIndex)
        // Words up to 17 characters get 27sp text and longer ones 20sp: "arcobaleno" (10) uses
        // 27sp.
        answerView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            (if (current.word.trim().length <= 17) 27 else 20).toFloat()
        )

        // Build list of letters
        val letters = ArrayList<String>()
        // One tile per character of the untrimmed word, so repeated letters get separate tiles.
        for (i in 0 until current.word.length) {
            letters.add(current.word.get(i).toString())
        }

        // If fewer than 16 letters, add random filler
        if (letters.size < 16) {
            val fillCount = 16 - letters.size
            for (i in 0 until fillCount) {
                val idx: Int = Random().nextInt(alphabet!!.size)
                letters.add(alphabet.get(idx))
            }
        }

        // Mixes the word's letters among the fillers so their order gives no clue.
        Collections.shuffle(letters)

        // Add letter buttons to the container
        flexBoxButtons.removeAllViews()
        for (letter in letters) {
            addLetterButton(letter)
        }

        // Auto-play audio after switching
        playWordAudio(words.get(currentIndex), false)
    }

    // endregion
}
