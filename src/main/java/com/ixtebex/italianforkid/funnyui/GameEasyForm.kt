/*
 * Runs a listen-and-pick vocabulary game in which each round plays a target word's audio and shows
 * three pictures, and a picture is correct when it shows the target. onCreate loads words from a
 * topic or a course and builds one QuestionPicker round per word. It then calls loadNextQuestion,
 * which advances roundIndex, retags the pictures, restarts the shared RoundTimer and plays the
 * audio. A correct tap cancels the timer, records progress and moves on after a pause, and a
 * timeout also moves on. After the last round a topic game offers the next level, while a course
 * game shows a pass or fail panel whose button either continues to GameMediumForm or rebuilds the
 * rounds through resetQuestions.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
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
import app.vocab.LearningDatabase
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
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.showCustomDialog
import app.vocab.showKonfettiCelebration
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic
import java.util.Collections
import java.util.Locale
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Round state (rounds, roundIndex, roundAnswered, allCorrect) is shared by the timer, the tap
 * handlers and the result panel, and all of them run on the UI thread.
 */
class GameEasyForm : AppCompatActivity(), View.OnClickListener {
    private var adView: AdView? = null
    /**
     * Holds one round per entry of dataQuestions, in play order; roundIndex points into it.
     */
    private var rounds = ArrayList<QuestionPicker>()
    /**
     * Pool the three pictures of a round are picked from; it is reshuffled before each round is
     * built so the other pictures vary.
     */
    private var allQuestions: ArrayList<VocabWord> = ArrayList<VocabWord>()
    /**
     * Words that become round targets, one round each.
     */
    private var dataQuestions: ArrayList<VocabWord> = ArrayList<VocabWord>()
    private lateinit var currentQuestion: VocabWord
    private lateinit var btnListen: ImageButton
    private lateinit var imgPic1: ImageButton
    private lateinit var imgPic2: ImageButton
    private lateinit var imgPic3: ImageButton
    /**
     * Starts at -1 so the first loadNextQuestion moves it to 0.
     */
    private var roundIndex = 0
    private var score = 0
    /**
     * Blocks a second correct tap from scoring in the same round and keeps onResume from
     * restarting the timer.
     */
    private var roundAnswered = false
    private var topicStr: String = ""
    private var scoreView: TextView? = null
    private var answered = false
    /**
     * Replaced by 120000 in onCreate before the timer is built; with tickMillis of 100 the
     * progress bar is updated about ten times a second.
     */
    private var timeLimitMillis: Long = 60000
    private val tickMillis: Long = 100
    private lateinit var countDownTimer: RoundTimer
    private  var progressBar: ProgressBar? = null
    /**
     * Not private so HideInfoRunnable can hide it.
     */
    internal var relInfo: RelativeLayout? = null
    private lateinit var txtInfo1: TextView
    private lateinit var player: MediaPlayer
    private var calledFromCourse = false
    private var courseId = 0
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button
    /**
     * Decides what btnCourseNext does: continue the course when true, replay the rounds when
     * false.
     */
    private var allCorrect = false
     /**
      * Set only when a course had one or two words; it switches round building to
      * pickWordsUnfiltered.
      */
     private var usesPaddedQuestions = false
    /**
     * Adds a banner to adViewContainerMain; its listener hides the banner when a request fails and
     * shows it once an ad loads. NoClassDefFoundError and any Exception are caught, and the banner
     * is hidden if it was already created.
     */
    private fun setupAdView() {
        try {
            val mainLayout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            mainLayout.addView(adView)
            val request = AdRequest.Builder().build()
            // The size is set before loadAd, because an AdView needs a size before it can load.
            adView!!.adSize = adaptiveBannerSize(this)
            adView!!.loadAd(request)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (exc: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * Opens the next course step, GameMediumForm at level 1, passing on the course id and title;
     * this screen stays open underneath.
     */
    private fun onContinueCourse()
    {
        val next = Intent(this, GameMediumForm::class.java)
        // With FLAG_ACTIVITY_NO_HISTORY the next screen is not kept in the back stack once the
        // user leaves it.
        next.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        next.putExtra("level", 1)
        next.putExtra("called_from_course", true)
        next.putExtra("course_id", courseId)
        next.putExtra("course_title", intent.extras!!.getString("course_title"))
        startActivity(next)
    }

    /**
     * Either starts the next round or ends the game. With 3 rounds, roundIndex 1 passes the check
     * (1 < 2) and becomes 2; at roundIndex 2 the check fails and the game ends.
     */
    private fun loadNextQuestion() {
        relCourseResult.visibility = View.INVISIBLE
        if (roundIndex < rounds.size - 1) {
            roundAnswered = false
            // The exit animation slides the previous panel away, and the prompt slides back in 500
            // ms later.
            showInfoPanel(-1, false, "")
            Handler().postDelayed({ showInfoPanel(2, true,"Listen & pick the right image") }, 500)
            roundIndex++
            updateChoiceTags()
            // Each round restarts the shared countdown.
            countDownTimer.start()
            // The audio waits 600 ms on a background thread and then plays on the UI thread, so it
            // starts after the new pictures appear; every play gets a new MediaPlayer in player.
            val thread =  Thread  {
                try {
                    Thread.sleep(600)
                } catch ( e: InterruptedException) {
                    e.printStackTrace()
                }
                runOnUiThread {
                    player = MediaPlayer()
                    val target: VocabWord = rounds.get(roundIndex)?.target as VocabWord
                    playItem(this, target, null, player)
                }
            }
            thread.start()
        } else {
            // In a course the round passes only if every round is solved. Rounds that ran out
            // of time keep the default and fail it. With zero rounds the loop never runs, so
            // allCorrect stays true. No round is left to answer, so a tap on the last round's
            // pictures scores nothing more.
            roundAnswered = true
            // A topic game asks about the next level; a course game counts a null isSolved as
            // unsolved.
            if (!calledFromCourse) showEndDialog() else {
                allCorrect = true
                for (r in rounds) {
                    if (r.isSolved != true) {
                        allCorrect = false
                    }
                }
                showResult(allCorrect)

            }
        }
    }

    /**
     * Replays a course after a failed result. It is reached only from the result panel's button,
     * which is visible only in course mode. It rebuilds the rounds as onCreate does, but without
     * reordering by passed words.
     */
    private fun resetQuestions() {
        // Back to -1 so loadNextQuestion starts at round 0.
        roundIndex = -1
        score = 0
        roundAnswered = false
        allCorrect = false
        // Stops any running countdown before loadNextQuestion starts it again.
        countDownTimer.cancel()
        Collections.shuffle(dataQuestions)
        rounds.clear()
        for (i in 0 until dataQuestions.size) {
            Collections.shuffle(allQuestions)
            currentQuestion = dataQuestions.get(i)
            val q = QuestionPicker()
            if (calledFromCourse && usesPaddedQuestions)
                q.pickWordsUnfiltered(3, allQuestions, currentQuestion)
            else
                q.pickWords(3, allQuestions, currentQuestion)
            rounds.add(q)
        }
        loadNextQuestion()
    }

    /**
     * The result panel stays hidden until showResult; btnCourseNext clicks go to onClick.
     */
    private fun initResultViews() {
        relCourseResult = findViewById<View>(R.id.relCourseResult) as RelativeLayout
        relCourseResult.visibility = View.INVISIBLE
        (findViewById<View>(R.id.textLargeMsg) as TextView).typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.textSmallMsg) as TextView).typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        btnCourseNext = findViewById<View>(R.id.btnCourseNext) as Button
        btnCourseNext.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        btnCourseNext.setOnClickListener(this)
    }

    /**
     * A pass shows the cup, a green CONTINUE button and the welldone sound; a fail shows the wrong
     * face, a red "Try again" button and the fail sound. allCorrect, set just before this call,
     * decides what the button does.
     */
    private fun showResult(result: Boolean) {
        relCourseResult.visibility = View.VISIBLE
        if (result) {
            loadResourceImageView(
                this,
                findViewById<View>(R.id.imgCourseResult) as ImageView,
                R.drawable.wincup,
                200,
                200
            )
            btnCourseNext.setBackgroundResource(R.drawable.greenbutton)
            btnCourseNext.setText("CONTINUE")
            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "WELL-DONE"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text =
                ""
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(
                Color.rgb(
                    46,
                    198,
                    70
                )
            )
            player = MediaPlayer.create(this, R.raw.welldone)
        } else {
            loadResourceImageView(
                this,
                findViewById<View>(R.id.imgCourseResult) as ImageView,
                R.drawable.wrongface2,
                200,
                200
            )
            btnCourseNext.setBackgroundResource(R.drawable.redbutton)
            btnCourseNext.setText("Try again")
            (findViewById<View>(R.id.textLargeMsg) as TextView).text = "FAIL"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text =
                "You have to pass all words"
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, R.raw.fail)
        }
        playAudioAsync(player)
        YoYo.with(Techniques.BounceIn)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById(R.id.imgCourseResult))
    }

    /**
     * Each round needs at least three words. Only a picture tagged "1" counts as correct in
     * imgPic_Click.
     */
    private fun updateChoiceTags() {
        val card: QuestionPicker = rounds.get(roundIndex)
        loadVocabImageButton(this, imgPic1,  card.words!!.get(0).imageName,180,180)
        loadVocabImageButton(this, imgPic2, card.words!!.get(1).imageName,180,180)
        loadVocabImageButton(this, imgPic3, card.words!!.get(2).imageName,180,180)

        // Clears the highlight left by taps in the previous round.
        imgPic1.setBackgroundColor(Color.TRANSPARENT)
        imgPic2.setBackgroundColor(Color.TRANSPARENT)
        imgPic3.setBackgroundColor(Color.TRANSPARENT)
        // Every tag is reset before matching, so a "1" from the previous round never carries over.
        imgPic1.setTag("0")
        imgPic2.setTag("0")
        imgPic3.setTag("0")

        // every picture that shows the target word gets the tag "1" (a padded pool can show it
        // more than once)
        if (card.words!!.get(0).word.lowercase(Locale.getDefault()).equals(
                card.target!!.word.lowercase(Locale.getDefault()), ignoreCase = true
            )
        ) {
            imgPic1.setTag("1")
        }
        if (card.words!!.get(1).word.lowercase(Locale.getDefault())
                .equals(
                    card.target!!.word.lowercase(Locale.getDefault()),
                    ignoreCase = true
                )
        ) {
            imgPic2.setTag("1")
        }
        if (card.words!!.get(2).word.lowercase(Locale.getDefault())
                .equals(
                    card.target!!.word.lowercase(Locale.getDefault()),
                    ignoreCase = true
                )
        ) {
            imgPic3.setTag("1")
        }
    }

    /**
     * With `in` true, status picks the panel background: 0 for success, 1 for a wrong answer, 2
     * for info. Any other status sets the text and shows the panel but returns without animating.
     * With `in` false the status is ignored: the panel slides out over 400 ms and is then made
     * invisible. For example, loadNextQuestion calls (-1, false) and 500 ms later (2, true).
     */
    private fun showInfoPanel(status: Int, `in`: Boolean, info: String?) {
        val anim: YoYo.AnimationComposer
        if (`in`) {
            txtInfo1.text = info
            relInfo!!.visibility = View.VISIBLE
            when(status) {
                0 -> {
                    relInfo!!.setBackgroundResource(R.drawable.success_pane)
                    anim = YoYo.with(getEnterLeftAnimation())
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                1 -> {
                    relInfo!!.setBackgroundResource(R.drawable.wrong_pane)
                    anim = YoYo.with(getEnterLeftAnimation())
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                2 -> {
                    relInfo!!.setBackgroundResource(R.drawable.info_pane)
                    anim = YoYo.with(getEnterLeftAnimation())
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                else -> return
            }
        } else {
            anim = YoYo.with(getExitLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The panel is made invisible after the exit animation ends, so it does
                        // not snap away mid-slide.
                        Handler().post(HideInfoRunnable(this@GameEasyForm))
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
        }
        anim.playOn(relInfo)
    }

    /**
     * A timeout only advances, so the round keeps isSolved unset and a course result counts it as
     * failed.
     */
    private fun onTimeUp() {
        loadNextQuestion()
    }

    /**
     * Shows the total score stored in Prefs, not the session score field.
     */
    private fun updateScoreText() {
        scoreView!!.text = Prefs.getScore(this).toString()
    }

    /**
     * YES opens GameMediumForm for the same topic and closes this game; NO only closes it. Both
     * dismiss the dialog first.
     */
    private fun showEndDialog() {
        val dlgEndGame = showCustomDialog(
            this, "English 4 kids",
            "You've finished this test.\nWould you like to test the next level?", 160
        )
        val btnYES = dlgEndGame.findViewById<View>(R.id.btnYES) as Button
        btnYES.setOnClickListener {
            val intent = Intent(
                this,
                GameMediumForm::class.java
            )
            intent.putExtra("Topic", topicStr)
            startActivity(intent)
            dlgEndGame.dismiss()
            finish()
        }
        val btnNO = dlgEndGame.findViewById<View>(R.id.btnNO) as Button
        btnNO.setOnClickListener {
            dlgEndGame.dismiss()
            finish()
        }
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * Replays the current round's target with a new MediaPlayer. With no rounds roundIndex stays
     * -1, so get throws, the catch swallows it and the tap does nothing.
     */
    fun imgListen_Click(v: View) {
        try {
            player = MediaPlayer()
            val target: VocabWord = rounds.get(roundIndex)?.target as VocabWord
            playItem(this, target, null, player)

        } catch (e: Exception) {
                    }

    }


    /**
     * All three picture handlers go through imgPic_Click, which judges by the tapped view's tag.
     */
    fun imgPic1_Click(v: View) {

        imgPic_Click(v)
        }


    fun imgPic2_Click(v: View) {

        imgPic_Click(v)

    }

    fun imgPic3_Click(v: View) {
        imgPic_Click(v)
        }

    /**
     * Tag "1", set by updateChoiceTags, marks a correct picture. A wrong tap only highlights and
     * plays a sound: the round stays open, the timer keeps running and there is no penalty.
     */
    fun imgPic_Click(v: View) {
        try {

            var result = (v.getTag().toString()).equals("1", ignoreCase = true)

            if (result) {
                // Once a round is answered, a further correct tap does nothing. This covers a
                // padded pool where the target shows twice, and taps after the game has ended.
                if (roundAnswered) return
                roundAnswered = true
                v.setBackgroundColor(Color.rgb(181, 255, 190))
                txtInfo1.text = ""
                player = MediaPlayer.create(this, R.raw.correct)
                playAudioAsync(player)
                val  viewKonfetti: KonfettiView = findViewById<View>(R.id.viewKonfetti) as KonfettiView
                showKonfettiCelebration(this,  viewKonfetti, v)
                // The session score goes up by 1, while the stored score and the counter each go
                // up by 2.
                score += 1
                Prefs.addScore(this, 2)
                setCounter(getCounter() + 2)
                accumulateHours(this)
                showInfoPanel(0, true, rounds.get(roundIndex).target!!.description)
                if (!calledFromCourse) {
                    val db: LearningDatabase? = getDatabase()
                    // The word is saved with "5", the same value onCreate loads as passed words
                    // for this topic.
                    if (db != null) db.addWord(
                        rounds.get(roundIndex)?.target!!,
                        topicStr.lowercase(Locale.getDefault()), "5"
                    )
                } else rounds.get(roundIndex).isSolved = true
                // Cancelled so onFinish does not also advance this round.
                countDownTimer.cancel()
                updateScoreText()
                // A 1500 ms pause lets the celebration play before the next round.
                Thread(Runnable {
                    try {
                        Thread.sleep(1500)
                    } catch ( e: InterruptedException) {
                        e.printStackTrace()
                    }
                    // A game left during the pause goes no further.
                    runOnUiThread { if (!isFinishing) loadNextQuestion() }
                }).start()
            } else {
                v.setBackgroundColor(Color.rgb(255, 198, 192))
                player = MediaPlayer.create(this, R.raw.piano_do)
                playAudioAsync(player)
            }
        } catch (e: Exception) {

        }
    }

    override fun onBackPressed() {
        finishActivity()
    }

    /**
     * The back controls close the game. btnCourseNext continues the course after a pass and
     * replays the rounds after a fail.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.backbutton || id == R.id.relBack) finishActivity() else if (id == R.id.btnCourseNext) {
            if (allCorrect)
                onContinueCourse()
else
                resetQuestions()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_game_easy)
        topicStr = ""
        // The starting Intent must carry extras, or this throws.
        val extras: Bundle = intent.extras!!
        if (extras.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (calledFromCourse) {
            // Course mode needs "course_id"; topic mode needs a non-null "Topic" string.
            courseId = intent.extras!!.getInt("course_id")
        } else topicStr = intent.extras!!.getString("Topic")!!
        // Must be set before RoundTimer is built below, since the timer takes its length then.
        timeLimitMillis = 120000
        initDatabase(this)
        scoreView = findViewById<View>(R.id.score) as TextView
        scoreView!!.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        btnListen = findViewById(R.id.imgListen)
        imgPic1 = findViewById(R.id.imgPic1)
        imgPic2 = findViewById(R.id.imgPic2)
        imgPic3 = findViewById(R.id.imgPic3)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        relInfo = findViewById(R.id.relInfo)
        txtInfo1 = findViewById(R.id.txtInfo1)
        txtInfo1.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        val title = findViewById<View>(R.id.form_title) as TextView
        title.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        val strTitle: String? =  if (!calledFromCourse) {
            // The topic "-" gets the title "Easy"; any other topic must match a Topic constant
            // name, or valueOf throws IllegalArgumentException.
            if (!topicStr.equals("-", ignoreCase = true)) Topic.valueOf(topicStr).displayName else "Easy"
        } else intent.extras!!.getString("course_title")

        title.text = strTitle
        btnListen.setOnClickListener { v ->
            imgListen_Click(v)
        }
        imgPic1.setOnClickListener { v ->
            imgPic1_Click(v)
        }
        imgPic2.setOnClickListener { v ->
            imgPic2_Click(v)
        }
        imgPic3.setOnClickListener { v ->
            imgPic3_Click(v)
        }
        initResultViews()
        // The state is reset before the rounds are built, so the first loadNextQuestion starts at
        // round 0.
        roundIndex = -1
        score = 0
        roundAnswered = false
        allCorrect = false

        if (!calledFromCourse) {
            allQuestions = wordsForTopic(this, topicStr)
            dataQuestions = wordsForTopic(this, topicStr)
        } else {
            allQuestions = loadCourseWords(this, courseId)
            dataQuestions = loadCourseWords(this, courseId)
            allQuestions = loadCourseWords(this, courseId)
            dataQuestions = loadCourseWords(this, courseId)
            usesPaddedQuestions = false
            // a course with one or two words is padded so that every round has three pictures; one
            // with no words gets no rounds and ends at once
            if (allQuestions.size in 1..2) {
                usesPaddedQuestions = true
                // Example: a course with two words [a, b] gets diff 1 and the pool becomes [a, b,
                // a]. One word [a] gets diff 2, i wraps back to 0 each time, and the pool becomes
                // [a, a, a]. dataQuestions is not yet shuffled here, so copies follow the loaded
                // order.
                val diff = 3 - allQuestions.size
                var i = 0
                var question: VocabWord
                for (n in diff downTo 1) {
                    question = dataQuestions.get(i)
                    allQuestions.add(question)
                    i += 1
                    if (i >= dataQuestions.size) i = 0
                }
            }
        }
        rounds = ArrayList<QuestionPicker>()
        // The targets are shuffled; in topic mode they are then reordered against the words stored
        // as passed. Any failure, including a null database at db!!, keeps the shuffled order.
        Collections.shuffle(dataQuestions)
        if (!calledFromCourse) {
            try {
                val db: LearningDatabase? = getDatabase()
                val topic: String = topicStr.trim().lowercase(
                    Locale.getDefault()
                )
                val passedWords = db!!.loadWords(topic, "5")
                dataQuestions = sortPassedWordsLast(passedWords, dataQuestions)
        } catch (e: java.lang.Exception) {
        }
        }

        // One round per target word, built the same way resetQuestions does it.
        for (i in  0 until  dataQuestions.size) {
            Collections.shuffle(allQuestions)
            currentQuestion = dataQuestions.get(i)
            val q: QuestionPicker = QuestionPicker()
            if (calledFromCourse && usesPaddedQuestions)
                q.pickWordsUnfiltered(3, allQuestions, currentQuestion)
            else
                q.pickWords(3, allQuestions, currentQuestion)
            rounds.add(q)
        }

        // RoundTimer's init uses progressBar, so it must come after progressBar is found. It must
        // also exist before loadNextQuestion starts it.
        countDownTimer = RoundTimer(timeLimitMillis, tickMillis)
        updateScoreText()
        loadNextQuestion()
        // Decorative images with looping animations; the shake repeats every 3000 ms after a 3000
        // ms delay.
        var imgView = findViewById<ImageView>(R.id.imgParrot)
        loadResourceImageView(this, imgView, R.drawable.alligator_funny,160,160)
        var imgView2 = findViewById<ImageView>(R.id.imgLeaves)
        loadResourceImageView(this, imgView2, R.drawable.leaves,160,160)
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
        // A banner is requested only when Prefs.getAdsRemoved is 0.
        if (Prefs.getAdsRemoved(this) == 0) setupAdView()
    }

    /**
     * The timer is cancelled so onFinish cannot advance a destroyed screen. Exceptions are
     * swallowed, including an uninitialized countDownTimer if onCreate stopped early.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if ( adView != null) {
                adView!!.destroy()
            }
            countDownTimer.cancel()
        } catch (e: Exception) {
        }
    }

    public override fun onPause() {
        adView?.pause()
        // The round's countdown stops while the game is away; onResume starts it again from the
        // full time, unless the round is already answered.
        countDownTimer.cancel()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        adView?.resume()
        countDownTimer.cancel()
        // After the last round roundAnswered is true, so the timer stays stopped while the result
        // panel or dialog is shown.
        if (!roundAnswered) countDownTimer.start()
    }

    /**
     * An inner class so it can reach progressBar and the activity's round logic. The bar starts
     * full and drains with the remaining time: at 30000 of 120000 ms left it is a quarter full.
     */
    private inner  class RoundTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        init {
            progressBar!!.max = millisInFuture.toInt()
            progressBar!!.progress = millisInFuture.toInt()
        }

        override fun onTick(millisUntilFinished: Long) {
            progressBar!!.progress = millisUntilFinished.toInt()
        }

        /**
         * The round is advanced only while the activity is not finishing; any exception here is
         * swallowed.
         */
        override fun onFinish() {
            try {
                if (!isFinishing) {
                    progressBar!!.progress = 0
                    if (!answered) onTimeUp()
                }
            } catch (e: Exception) {
            }
        }
    }
}
