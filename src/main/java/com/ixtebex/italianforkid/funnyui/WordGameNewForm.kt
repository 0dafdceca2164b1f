/*
 * Runs a spelling game in which a picture and its audio clip are shown and the player taps
 * shuffled letter tiles to rebuild the word. loadQuestion sets up each round: it resets the
 * answer, pads the word's letters to 16 with random fillers and builds one tile per letter. Each
 * tap goes through appendLetter into checkAnswer, which on a case-insensitive match locks the
 * tiles, credits rewardPoints and records progress. Words come either from a topic, where the list
 * is shuffled and passed words are moved to the end, or from a course, where finishing the last
 * word leads to the shuffled-words screen. onCreate must assign every view and the question list
 * before its first loadQuestion call, because the round logic reads those lateinit fields.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.content.Intent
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

import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.util.Collections
import java.util.Locale
import java.util.Random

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
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageButton
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.sortPassedWordsLast
import app.vocab.spToPx
import app.vocab.wordsForTopic

/**
 * The activity is the click listener for its fixed controls, dispatched by view id in onClick;
 * letter tiles get their own lambdas instead.
 */
class WordGameNewForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Index into questions of the word on screen. In topic mode it wraps to 0; in course mode it
     * can start at a saved index.
     */
    private var currentIndex: Int = 0
    /**
     * Tiles tapped for the current answer, in tap order, with null for letters added by the hint.
     * removeLastLetter pops from the end, so this list must grow and shrink in step with
     * textAnswer. It is created on the first loadQuestion call.
     */
    private var selectedButtons: ArrayList<Button?>? = null
    /**
     * Guards replayAudio; set by playWordAudio and cleared when a clip completes, is missing or
     * fails.
     */
    private var isAudioBusy: Boolean = false
    /**
     * Set true on a correct answer and reset to false at the start of each round.
     */
    private var isAnswered: Boolean = false
    /**
     * Physical screen diagonal in inches; addLetterButton uses it to choose the tile size.
     */
    private var screenDiagonal: Double = 0.0
    /**
     * Letters drawn at random to pad short words to 16 tiles. A filler may repeat a letter that is
     * already in the word.
     */
    private val letterPool: Array<String> =
        arrayOf(
            "a",
            "b",
            "c",
            "d",
            "e",
            "f",
            "g",
            "h",
            "i",
            "l",
            "m",
            "n",
            "o",
            "p",
            "q",
            "r",
            "s",
            "t",
            "u",
            "v"
        )

    // Variáveis de nível
    private lateinit var questions: ArrayList<VocabWord>
    /**
     * Topic enum name taken from the intent, or "-" for the mixed word list. It is set to an empty
     * string in course mode and is used lowercased as the database key.
     */
    private lateinit var topic: String
    private var fromCourse = false
    /**
     * Compared with Prefs.getCourseProgress to decide whether this course's question index and
     * stars are saved.
     */
    private var courseId = 0
    private lateinit var courseTitle: String

    // UI
    private lateinit var player: MediaPlayer
    private lateinit var btnNext: Button
    private lateinit var btnListen: ImageButton
    /**
     * A second replay control; onClick routes it to replayAudio, the same as the picture button.
     */
    private lateinit var imgListen: ImageButton
    private lateinit var btnClearAnswer: ImageButton
    private lateinit var scoreText: TextView
    private lateinit var textScoreReward: TextView
    private lateinit var relReward: RelativeLayout
    private lateinit var buttonsContainer: FlowLayout
    /**
     * Panel that slides out at the start of each round and bounces back in on a correct answer.
     */
    private lateinit var relInfo: RelativeLayout
    /**
     * Help bubble shown 3 seconds after each round starts; tapping it reveals the hint button.
     */
    private lateinit var relHelp: RelativeLayout
    private lateinit var btnHelp: ImageButton
    private lateinit var textAnswer: TextView
    private var adView: AdView? = null

    // recompensa
    private var rewardPoints: Int = 5

    // cores
    private val defaultAnswerColor: Int = Color.rgb(24, 61, 184)
    private val successColor = Color.rgb(40, 174, 51)

    /**
     * Prepares the round for currentIndex: it hides the info and help panels, resets the answer
     * and reward state, loads the picture, builds the tiles and plays the word's audio.
     */
    private fun loadQuestion() {
        // In topic mode, an index past the end wraps to the first word and the list is reshuffled.
        if (!fromCourse) {
            if (currentIndex >= questions.size) {
                currentIndex = 0
                Collections.shuffle(questions)
            }
        }

        // In course mode the index is not wrapped, so an index past the last word leaves the
        // screen unchanged.
        if (currentIndex > (questions.size - 1)) return

        // The hint button stays hidden until showHelp reveals it. It is re-enabled here for the
        // new round.
        findViewById<Button>(R.id.btnHelpInfo).visibility = View.INVISIBLE
        findViewById<Button>(R.id.btnHelpInfo).isEnabled = true

        scheduleHelpBubble()

        // Slides relInfo out; it is made invisible after the animation ends so that checkAnswer's
        // bounce-in can show it again.
        YoYo.with(getExitLeftAnimation())
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(300)
            .repeat(0)
            .withListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        Handler().post {
                            relInfo.visibility = View.INVISIBLE
                        }
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }
                }
            )
            .playOn(relInfo)

        relReward.visibility = View.INVISIBLE
        textAnswer.text = ""
        rewardPoints = 5

        loadVocabImageButton(this, btnListen, questions[currentIndex].imageName, 200, 200)
        textAnswer.setTextColor(defaultAnswerColor)
        // Restores the clear icon, because checkAnswer replaces it with a tick and disables it.
        loadImageButton(btnClearAnswer, R.drawable.places_ic_clear, 0, 0)

        btnClearAnswer.isEnabled = true
        btnClearAnswer.visibility = View.INVISIBLE
        btnNext.text = "Next Vocabulary"
        btnNext.visibility = View.INVISIBLE

        val score: Int = Prefs.getScore(this)
        scoreText.text = score.toString()

        isAudioBusy = false
        isAnswered = false

        // The list is reused across rounds and cleared, so no tile from the previous word can be
        // popped by removeLastLetter.
        if (selectedButtons == null) {
            selectedButtons = ArrayList()
        } else {
            selectedButtons!!.clear()
        }

        // Trimmed words of up to 17 characters get 25sp, and longer words get 20sp. For example,
        // an 18-character word is shown at 20sp.
        val textSize = if (questions[currentIndex].word.trim().length <= 17) 25f else 20f;
        textAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        val current: VocabWord = questions[currentIndex]
        val letters = ArrayList<String>()

        // Each character of the untrimmed word becomes its own tile, including any spaces.
        for (i in 0 until current.word.length) {
            letters.add(current.word[i].toString())
        }

        // A 5-letter word gets 11 fillers to reach 16 tiles. A word of 16 or more letters gets
        // none, so its tile count equals its length.
        if (letters.size < 16) {
            val missing = 16 - letters.size
            for (j in 0 until missing) {
                // Filler indices run over all 20 pool entries.
                val rnd = Random().nextInt(letterPool.size)
                letters.add(letterPool[rnd])
            }
        }

        // Mixes the word's letters with the fillers, so tile order gives no clue.
        Collections.shuffle(letters)

        // Old tiles are removed first; otherwise the previous word's tiles would stay in the flow.
        buttonsContainer.removeAllViews()

        for (ch in letters) {
            addLetterButton(ch)
        }

        // Plays the word automatically at the start of each round.
        playWordAudio(questions[currentIndex], false)
    }

    /**
     * Replays the current word unless a clip is still playing, so repeated taps do not start
     * overlapping players.
     */
    private fun replayAudio() {
        try {
            if (isAudioBusy) return
            playWordAudio(questions[currentIndex], false)
        } catch (ex: Exception) {
        }
    }

    /**
     * Appends a tile's letter, records the tile, disables it and checks the answer after every
     * tap. Once the answer reaches 35 characters, further taps do nothing.
     */
    private fun appendLetter(button: Button) {
        try {
            if (textAnswer.text.toString().length >= 35) return

            textAnswer.setText("${textAnswer.text}${button.text}")
            selectedButtons!!.add(button)

            btnClearAnswer.visibility = View.VISIBLE

            setLetterButtonEnabled(button, false)

            checkAnswer()
        } catch (ex: Exception) {
        }
    }

    /**
     * Creates one square letter tile. Its side is screenFactor pixels plus 30sp converted to
     * pixels. For example, a 4.5-inch screen gives 26 + spToPx(30), and a 5-inch screen gives 50 +
     * spToPx(30). Auto-sizing from 1 to 200 dip, in steps of 1, lets the letter fill the square.
     */
    private fun addLetterButton(ch: String) {
        val screenFactor: Int = if (screenDiagonal <= 4.7f) 26 else 50

        val btn = Button(this)
        btn.setText(ch.uppercase(Locale.getDefault()))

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

        val sizePx: Int = screenFactor + spToPx(30f, this)
        val lp = FlowLayout.LayoutParams(sizePx, sizePx)
        // Margins are 10 pixels on the left and top only, which spaces tiles both within and
        // between rows.
        lp.setMargins(10, 10, 0, 0)
        btn.setLayoutParams(lp)

        btn.gravity = Gravity.CENTER
        btn.setOnClickListener { v -> appendLetter(v as Button) }

        buttonsContainer.addView(btn)
    }

    /**
     * checkAnswer runs right after the letter is appended. The hint therefore completes the word
     * only when the last letter is the one still missing.
     */
    private fun showHint() {
        try {
            btnClearAnswer.visibility = View.VISIBLE
            // The hint appends the word's last letter and records no tile (null) in
            // selectedButtons, so clearing it re-enables none.
            textAnswer.text = "${textAnswer.text}${
                questions[currentIndex].word.trim().last().toString().uppercase(Locale.ROOT)
            }"
            selectedButtons!!.add(null)
            checkAnswer()
        } catch (ex: Exception) {
        }
    }

    private fun checkAnswer() {
        // The tiles are uppercase and the stored word may not be, so the comparison trims both
        // sides and ignores case. For example, "CANE" matches "cane ".
        val userWord: String = textAnswer.text.toString().trim()

        if (userWord.equals(questions[currentIndex].word.trim(), ignoreCase = true)) {
            // Everything below runs only on a match. A wrong or partial answer leaves the round
            // unchanged, and the player can clear letters.
            relInfo.setBackgroundResource(R.drawable.success_pane)

            YoYo.with(Techniques.BounceInLeft)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            Handler().post {
                                try {
                                    relInfo.visibility = View.VISIBLE
                                } catch (_: Exception) {
                                }
                            }
                        }

                        override fun onAnimationEnd(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }
                    }
                )
                .playOn(relInfo)

            textAnswer.setTextColor(successColor)

            // The clear button becomes a disabled tick, so a solved answer can no longer be
            // edited.
            loadImageButton(btnClearAnswer, R.drawable.tick, 60, 60)
            btnClearAnswer.isEnabled = false

            // All tiles are locked and Next is shown; onClick's btnNext branch moves to the
            // following word.
            setLetterButtonsEnabled(false)
            btnNext.visibility = View.VISIBLE

            Prefs.addScore(this, rewardPoints)

            // The index is saved only while this course is above the recorded progress. onCreate
            // then resumes from that index.
            if (fromCourse) {
                if (courseId > Prefs.getCourseProgress(this)) {
                    Prefs.saveQuestionIndex(this, currentIndex)
                }
            }

            setCounter(getCounter() + rewardPoints)
            accumulateHours(this)

            scoreText.text = Prefs.getScore(this).toString()
            isAnswered = true

            btnListen.isEnabled = true;
            relReward.visibility = View.VISIBLE;

            // Each success creates a new player for the chime and assigns it to the player field.
            player = MediaPlayer.create(this.applicationContext, R.raw.worddone)
            playAudioAsync(player)

            animateTada(findViewById(R.id.relReward))

            // salva a palavra concluída no banco
            if (!fromCourse) {
                val db = getDatabase()
                db?.addWord(questions[currentIndex], topic.lowercase(Locale.ROOT), "9")
            }

            // Solving the last word of a course adds confetti and a clapping sound to the usual
            // reward.
            if (fromCourse) {
                val lastIndex = questions.size - 1
                if (currentIndex >= lastIndex) {
                    showConfettiRain(findViewById(R.id.viewKonfetti));

                    player = MediaPlayer.create(this, R.raw.clapping)
                    playAudioAsync(player)
                }
            }
        }
    }

    /**
     * Deletes the last character and pops the matching entry from selectedButtons. The tile is
     * re-enabled unless the entry is null, which marks a hint letter.
     */
    private fun removeLastLetter() {
        try {
            if (textAnswer.text.toString().length == 0) return

            textAnswer.setText(textAnswer.text.toString().substring(0, textAnswer.text.toString().length - 1))

            val button: Button? = selectedButtons!![selectedButtons!!.size - 1]

            if (button != null) setLetterButtonEnabled(button, true)
            selectedButtons!!.removeAt(selectedButtons!!.size - 1)

            // The clear button is hidden once the answer is empty, so it appears only when there
            // is something to remove.
            if (textAnswer.text.toString().length == 0) {
                btnClearAnswer.visibility = View.INVISIBLE
            }
        } catch (ex: Exception) {
            // Reached when text remains but selectedButtons is empty. The text is already trimmed
            // by then, and every tile is enabled again.
            setLetterButtonsEnabled(true)
        }
    }

    /**
     * Reveals the hint button, labelled with the word's last letter, and hides the bubble. Tapping
     * the button then calls showHint through onClick.
     */
    private fun showHelp() {
        try {
            findViewById<Button>(R.id.btnHelpInfo).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnHelpInfo).text =
                "'${questions[currentIndex].word.trim().last().toString().uppercase(Locale.ROOT)}' is the last letter"
            relHelp.visibility = View.INVISIBLE
        } catch (ex: Exception) {
        }
    }

    /**
     * Only Button children are changed; any other view in the flow is skipped.
     */
    private fun setLetterButtonsEnabled(enabled: Boolean) {
        val childCount = buttonsContainer.childCount
        for (i in 0 until childCount) {
            if (buttonsContainer.getChildAt(i) is Button) {
                setLetterButtonEnabled(buttonsContainer.getChildAt(i) as Button, enabled)
            }
        }
    }

    /**
     * Switches the background together with the enabled state, so disabled tiles look used.
     */
    private fun setLetterButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        button.setBackgroundResource(
            if (enabled) {
                R.drawable.button0
            } else {
                R.drawable.button0_disabled
            }
        )
    }

    /**
     * Divides each pixel dimension by that axis's dpi to get inches, then applies Pythagoras. For
     * example, 1080 x 1920 pixels at 440 dpi gives about 2.45 and 4.36 inches, a diagonal of about
     * 5.0, so tiles use the larger factor.
     */
    private fun computeScreenDiagonal(): Double {
        val dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)

        val width: Int = dm.widthPixels
        val height: Int = dm.heightPixels

        val wi = width.toDouble() / dm.xdpi.toDouble()
        val hi = height.toDouble() / dm.ydpi.toDouble()

        val pow1 = Math.pow(wi, 2.0)
        val pow2 = Math.pow(hi, 2.0)

        return Math.sqrt(pow1 + pow2)
    }

    /**
     * Adds a banner to the ad container and hides it if loading fails. NoClassDefFoundError is an
     * Error, not an Exception, so it needs its own catch.
     */
    private fun loadAd() {
        try {
            val layout: LinearLayout = findViewById(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            adView!!.visibility = View.VISIBLE
            layout.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Opens ShuffledWordForm with the course extras. FLAG_ACTIVITY_NO_HISTORY keeps that screen
     * out of the back stack once the user leaves it.
     */
    private fun openShuffledWords() {
        val intent = Intent(this, ShuffledWordForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Plays the word's clip from the app assets. The asset descriptor's offset and length select
     * the mp3 inside the packaged file.
     */
    private fun playWordAudio(word: VocabWord, showGoodLuck: Boolean) {
        try {
            // Stays true while a clip plays, and replayAudio ignores taps meanwhile. If playback
            // throws, it is cleared again.
            isAudioBusy = true;
            if (word.isAudioMissing) {
                isAudioBusy = false;
                return;
            }

            // The clip path is built from the lowercased audioName, so asset file names must be
            // lowercase.
            val fd = assets.openFd("audio/${word.audioName.lowercase(Locale.ROOT)}.mp3")
            val offset = fd.startOffset
            val length = fd.length

            val mp = MediaPlayer()
            // If setup fails, the player is released before the exception is rethrown to the outer
            // catch. The descriptor is closed in both cases.
            try {
                mp.setDataSource(fd.fileDescriptor, offset, length)
                mp.prepare()
            } catch (e: Exception) {
                mp.release()
                throw e
            } finally {
                fd.close()
            }
            mp.start()

            // A started player is released when playback completes.
            mp.setOnCompletionListener {
                isAudioBusy = false;
                it.release()
            }
        } catch (ex: Exception) {
            isAudioBusy = false
        }
    }

    /**
     * Hides the help bubble, then shows it after 3000 ms with a bounce from the right. The post
     * runs on the main looper.
     */
    private fun scheduleHelpBubble() {
        relHelp.visibility = View.INVISIBLE

        Handler(Looper.getMainLooper()).postDelayed({
            relHelp.visibility = View.VISIBLE

            val animation =
                YoYo.with(Techniques.BounceInRight)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)

            animation.playOn(relHelp)
        }, 3000)
    }

    /**
     * Loads a drawable into an image button. Width and height of 0 mean no size override; any
     * other pair resizes the image. Load errors show the loading drawable, and exceptions are
     * swallowed.
     */
    private fun loadImageButton(targetButton: ImageButton?, sourceImage: Int, width: Int, height: Int) {
        try {
            val request =
                if (width == 0 && height == 0) {
                    RequestManagers.getManagerFromFragment(this).load(sourceImage)
                        .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
                } else {
                    RequestManagers.getManagerFromFragment(this).load(sourceImage)
                        .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(width, height))
                }

            request.into(targetButton!!)
        } catch (ex: Exception) {
        }
    }

    /**
     * Same as loadImageButton, but for an ImageView target.
     */
    private fun loadImageView(targetImage: ImageView?, sourceImage: Int, width: Int, height: Int) {
        try {
            val request =
                if (width == 0 && height == 0) {
                    RequestManagers.getManagerFromFragment(this).load(sourceImage)
                        .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
                } else {
                    RequestManagers.getManagerFromFragment(this).load(sourceImage)
                        .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(width, height))
                }

            request.into(targetImage!!)
        } catch (ex: Exception) {
        }
    }

    override
    /**
     * The extras are read first because they decide the mode. Views and questions are then
     * assigned before loadQuestion, which depends on all of them.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_wordgame_new)

        topic = "";
        // Without this key the screen runs in topic mode, and it then needs a "Topic" extra.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }

        val viewTitle: TextView
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topic = intent.extras!!.getString("Topic")!!
        }

        initDatabase(this)

        screenDiagonal = computeScreenDiagonal()
        viewTitle = findViewById<TextView>(R.id.form_title)
        viewTitle.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        viewTitle.text = if (!fromCourse) {
            if (!topic.equals("-", ignoreCase = true)) {
                // Topic.valueOf needs the exact enum name; "-" is handled separately with a fixed
                // title.
                Topic.valueOf(topic).getDisplayName()
            } else {
                "Word and picture"
            }
        } else {
            intent.extras!!.getString("course_title")
        }

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        loadImageView(findViewById(R.id.imgRewardIcon), R.drawable.favorite, 60, 60)
        relReward = findViewById(R.id.relReward)

        textScoreReward = findViewById(R.id.textReward)
        textScoreReward.text = "+5"
        scoreText = findViewById(R.id.score)
        btnNext = findViewById(R.id.btnNext)
        btnListen = findViewById(R.id.imgQuestion)
        btnClearAnswer = findViewById(R.id.imgClearAnswer)
        textAnswer = findViewById(R.id.txtAnswer)
        buttonsContainer = findViewById(R.id.flowButtons)

        relInfo = findViewById(R.id.relInfo)
        findViewById<TextView>(R.id.txtInfo).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        relInfo.visibility = View.INVISIBLE
        relHelp = findViewById(R.id.relHelp)
        btnHelp = findViewById(R.id.btnHelp)
        relHelp.setOnClickListener(this)
        btnHelp.setOnClickListener(this)
        findViewById<Button>(R.id.btnHelpInfo).setOnClickListener(this)

        btnNext.setOnClickListener(this)
        btnListen.setOnClickListener(this)
        btnClearAnswer.setOnClickListener(this)

        btnClearAnswer.visibility = View.INVISIBLE

        // Resumes from the saved question only for a course above the recorded progress; all other
        // cases start at the first word.
        currentIndex =
            if (fromCourse && courseId > Prefs.getCourseProgress(this)) {
                (Prefs.getSavedQuestionIndex(this))
            } else {
                0
            }

        imgListen = findViewById(R.id.imgListen)
        loadResourceImageButton(this, imgListen, R.drawable.sound_2, 150, 150)
        imgListen.setOnClickListener(this)

        // Topic words are shuffled, then passed words stored under "9" are moved to the end, so
        // unsolved words come first.
        if (!fromCourse) {
            questions = wordsForTopic(this, topic)
            Collections.shuffle(questions)

            try {
                val db = getDatabase()!!
                val passed =
                    db.loadWords(topic.trim().lowercase(Locale.ROOT), "9")

                questions = sortPassedWordsLast(passed, questions)
            } catch (ex: Exception) {
            }
        } else {
            // Course words keep the order they are loaded in and are never shuffled.
            questions = loadCourseWords(this, courseId)
        }

        loadQuestion()

        // The banner is requested only when the ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    override
    /**
     * Dispatches every fixed control by view id. Letter tiles are not handled here.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> {
                finish()
            }

            R.id.btnHelp, R.id.relHelp -> {
                showHelp()
            }

            R.id.btnHelpInfo -> {
                showHint()
            }

            R.id.btnNext -> {
                // Next wraps the topic index to 0 before calling loadQuestion, so the reshuffle in
                // loadQuestion runs only when the index reaches the list size some other way. With
                // 10 words, index 9 goes back to 0.
                if (!fromCourse) {
                    currentIndex =
                        if (currentIndex < questions.size - 1) {
                            currentIndex + 1
                        } else {
                            0
                        }

                    loadQuestion()
                } else {
                    // In a course, Next advances until the last word. After that, the same button
                    // completes the course.
                    if (currentIndex < questions.size - 1) {
                        currentIndex++
                        loadQuestion()
                    } else {
                        // Finishing a course above the limit sets 3 stars and clears the saved
                        // question, so the next lesson starts at its first word; then moves to the
                        // shuffled-words screen.
                        if (courseId > Prefs.getCourseProgress(this)) {
                            Prefs.setCourseStars(this, 3)
                            Prefs.saveQuestionIndex(this, 0)
                        }

                        openShuffledWords()
                    }
                }
            }

            R.id.imgClearAnswer -> {
                removeLastLetter()
            }

            R.id.imgListen, R.id.imgQuestion -> {
                replayAudio()
            }
        }
    }
}
