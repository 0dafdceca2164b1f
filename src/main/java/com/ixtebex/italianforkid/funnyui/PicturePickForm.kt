/*
 * Runs a nine-picture quiz: the player is shown a word and taps the picture that matches it,
 * either for one vocabulary topic or for a course. onCreate loads the question words and a pool of
 * other words, builds one QuestionPicker per question, and advanceRound then steps through them by
 * currentIndex. showQuestion fills the grid, and RoundTimer counts down each round. A tap goes
 * through answer_click, and a correct answer or a timeout shows the overlay; the next button then
 * chains exit animations whose last listener calls advanceRound again. After the last round, topic
 * mode offers a replay dialog, while course mode counts solved rounds and shows a pass or fail
 * panel.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.AppRating
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.QuestionPicker
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.animateBounce
import app.vocab.animateTada
import app.vocab.countTopicEntries
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.getEnterLeftAnimation
import app.vocab.getEnterRightAnimation
import app.vocab.getExitLeftAnimation
import app.vocab.getExitRightAnimation
import app.vocab.initDatabase
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic
import java.util.Collections
import java.util.Locale
import nl.dionsegijn.konfetti.KonfettiView

/**
 * A single onClick dispatches every button of the screen by view id, so each clickable view
 * registers this activity as its listener.
 */
class PicturePickForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Index into rounds of the round on screen; -1 means none yet, because advanceRound increments
     * before showing, so the first round shown is 0.
     */
    private var currentIndex = -1
    /**
     * Correct answers in the current pass; restartGame resets it to 0, and answer_click compares
     * it to RATING_CORRECT_TARGET.
     */
    private var correctCount = 0
    private var answerRecorded = false
    private var timedOut = false
    /**
     * Countdown length in milliseconds; onCreate overwrites this value before RoundTimer is built,
     * so this initial value is never used for a timer.
     */
    private var timeLimit = 10000
    /**
     * True while a topic is being played and the count from countTopicEntries has not yet matched
     * the database count; answer_click re-checks it after each correct answer.
     */
    private var needsTopicCheck = false
    private var fromCourse = false
    private var courseId = 0
    private var coursePassed = false
    /**
     * Holds the value from countTopicEntries for the topic, compared against mDatabase.countWords
     * to decide whether needsTopicCheck stays on.
     */
    private var topicId = 0
    private var topicStr = ""
    private var courseTitle = ""
    /**
     * Set when a course had fewer than nine words and distractorPool was filled with repeats; such
     * rounds are then built with pickWordsUnfiltered.
     */
    private var padded = false
    /**
     * Words the nine pictures of a round are drawn from; it is reshuffled before each picker is
     * built so each round gets its own mix.
     */
    private var distractorPool = ArrayList<VocabWord>()
    /**
     * Words asked, one round per entry, in the order of this list; the pronounce button indexes it
     * with currentIndex, which lines up because rounds is built in the same order.
     */
    private var dataQuestions = ArrayList<VocabWord>()
    /**
     * One picker per question, holding the nine words on screen, the target word and the solved
     * flag read at the end of a course.
     */
    private val rounds = ArrayList<QuestionPicker>()
    /**
     * Only set while rounds are being built; after that it holds the last question of the list.
     */
    private lateinit var currentQuestion: VocabWord

    // UI refs
    private lateinit var questionText: TextView
    private lateinit var scoreText: TextView
    private lateinit var feedbackText: TextView
    private lateinit var nextButton: Button
    private lateinit var progressBar: ProgressBar
    private var marqueeText: TextView? = null
    private lateinit var overlayLayout: RelativeLayout
    private lateinit var starImage: ImageView
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var picButton1: ImageButton
    private lateinit var picButton2: ImageButton
    private lateinit var picButton3: ImageButton
    private lateinit var picButton4: ImageButton
    private lateinit var picButton5: ImageButton
    private lateinit var picButton6: ImageButton
    private lateinit var picButton7: ImageButton
    private lateinit var picButton8: ImageButton
    private lateinit var picButton9: ImageButton

    // Ads
    private lateinit var adView: AdView

    /**
     * Replaced by a new player for each sound that is played, so it always refers to the most
     * recent sound.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Built once in onCreate and reused: start() in advanceRound runs it again from full length,
     * cancel() stops it on a correct answer or restart.
     */
    private lateinit var roundTimer: RoundTimer
    /**
     * The progress bar is updated every 100 ms, so a 120000 ms round gives about 1200 ticks.
     */
    private val tickInterval = 100
    private var delayHandler: Handler? = null
    private var overlayHandler: Handler? = null
    private var bonusHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_picturepick)

        topicStr = ""
        // extras!! throws if the activity was started without any extras, so every caller must
        // pass at least one.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }

        // Course mode needs course_id and course_title; topic mode needs a Topic string, and
        // getString(...)!! throws if it is missing.
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topicStr = intent.extras!!.getString("Topic")!!
        }

        // Each round gets two minutes, which is also the progress bar maximum set in RoundTimer.
        timeLimit = 120000
        initDatabase(this)

        currentIndex = -1
        correctCount = 0
        answerRecorded = false
        needsTopicCheck = false

        if (!fromCourse) {
            // A topic string of "-" (any case) means no specific topic, so the mastery check is
            // skipped and the title reads "Pick a picture".
            if (!topicStr.equals("-", ignoreCase = true)) {
                topicId = countTopicEntries(this, topicStr)
                needsTopicCheck = true
                val mDatabase = getDatabase()
                var matched = false
                if (mDatabase != null) {
                    // If the two counts already match, the topic counts as complete and
                    // answer_click need not check it again; a null database leaves matched false
                    // and the check on.
                    matched = topicId == mDatabase.countWords("13", topicStr.lowercase(Locale.getDefault()))
                }
                if (matched) {
                    needsTopicCheck = false
                }
            }
        }

        // Bind UI
        questionText = findViewById(R.id.txtWord)
        scoreText = findViewById(R.id.score)
        progressBar = findViewById(R.id.progressBar)
        feedbackText = findViewById(R.id.correctText)
        val formTitle = findViewById<TextView>(R.id.form_title)
        formTitle.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        formTitle.text = if (!fromCourse) {
            // Topic.valueOf throws for a string that is not a Topic constant name, so any value
            // other than "-" must be one.
            if (!topicStr.equals("-", ignoreCase = true)) Topic.valueOf(topicStr).displayName else "Pick a picture"
        } else intent.extras!!.getString("course_title")

        findViewById<ImageButton>(R.id.btnPronounce).setOnClickListener(this)
        overlayLayout = findViewById(R.id.relOverlay)
        overlayLayout.visibility = View.INVISIBLE
        starImage = findViewById(R.id.star1)
        marqueeText = findViewById(R.id.textMarquee)
        marqueeText?.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        marqueeText?.isSelected = true
        questionText.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        scoreText.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

        // Picture buttons
        picButton1 = findViewById(R.id.imgPic1)
        picButton2 = findViewById(R.id.imgPic2)
        picButton3 = findViewById(R.id.imgPic3)
        picButton4 = findViewById(R.id.imgPic4)
        picButton5 = findViewById(R.id.imgPic5)
        picButton6 = findViewById(R.id.imgPic6)
        picButton7 = findViewById(R.id.imgPic7)
        picButton8 = findViewById(R.id.imgPic8)
        picButton9 = findViewById(R.id.imgPic9)

        picButton1.setOnClickListener(this)
        picButton2.setOnClickListener(this)
        picButton3.setOnClickListener(this)
        picButton4.setOnClickListener(this)
        picButton5.setOnClickListener(this)
        picButton6.setOnClickListener(this)
        picButton7.setOnClickListener(this)
        picButton8.setOnClickListener(this)
        picButton9.setOnClickListener(this)

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<Button>(R.id.nextWord).setOnClickListener(this)
        findViewById<Button>(R.id.nextWord).setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

        // setupResultViews must run before advanceRound, since showCourseResult and the overlay
        // rely on courseResultLayout and starImage being bound and loaded.
        setupResultViews()
        initCourseButtons()

        if (!fromCourse) {
            distractorPool = wordsForTopic(this, topicStr)!!
            dataQuestions = wordsForTopic(this, topicStr)!!
        } else {
            distractorPool = loadCourseWords(this, courseId)!!
            dataQuestions = loadCourseWords(this, courseId)!!
            padded = false
            // Courses with fewer than nine words repeat their words to fill all pictures
            if (distractorPool.size < 9) {
                padded = true
                // Cycles through dataQuestions from its start until the pool holds nine words; for
                // example, a course of 4 words needs 5 more, adding entries 0, 1, 2, 3 and then 0
                // again, so the pool holds 9.
                var i = 0
                var needed = 9 - distractorPool.size
                while (needed > 0) {
                    distractorPool.add(dataQuestions[i])
                    i++
                    if (i >= dataQuestions.size) i = 0
                    needed--
                }
            }
        }

        // Shuffled after padding, so the padding above follows the order the words were loaded in,
        // not this random order.
        Collections.shuffle(dataQuestions)
        if (!fromCourse) {
        // In topic mode the shuffled questions are reordered by sortPassedWordsLast using the
        // words the database returns for this topic; any exception is swallowed and the plain
        // shuffled order is kept.
        try {
            val mDatabase = getDatabase()!!
            val searchWord = topicStr.trim().lowercase(Locale.getDefault())
            val passedWords = mDatabase.loadWords(searchWord, "13")
            dataQuestions = sortPassedWordsLast(passedWords, dataQuestions)
        } catch (e: Exception) {
        }}

        // Must be created after progressBar is bound, because RoundTimer's init block sets its
        // maximum and initial progress.
        roundTimer = RoundTimer(timeLimit.toLong(), tickInterval.toLong())

        // Each question gets its own picker, asked for 9 words from the freshly shuffled pool
        // together with that question.
        for (i in dataQuestions.indices) {
            Collections.shuffle(distractorPool)
            currentQuestion = dataQuestions[i]
            val selector = QuestionPicker()
            // A padded pool holds repeated words, which is why it goes through pickWordsUnfiltered
            // rather than pickWords.
            if (fromCourse && padded) selector.pickWordsUnfiltered(9, distractorPool, currentQuestion)
            else selector.pickWords(9, distractorPool, currentQuestion)
            rounds.add(selector)
        }

        // Shows the stored total score, then starts round 0 and its timer.
        updateScore()
        advanceRound()

        // Banner ads load only while the ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            initAds()
        }
    }

    /**
     * The nine picture ids all go to answer_click, which reads the tapped view's tag; the
     * pronounce button plays the word of the current round.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.nextWord -> animateNextOut()
            R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4,
            R.id.imgPic5, R.id.imgPic6, R.id.imgPic7, R.id.imgPic8, R.id.imgPic9 -> answer_click(v)
            R.id.btnPronounce -> {
                mediaPlayer = MediaPlayer()
                // Valid only after advanceRound has run at least once, since currentIndex is -1
                // before the first round.
                val curWord = dataQuestions[currentIndex]
                playItem(this, curWord, null, mediaPlayer)
            }
            R.id.backbutton, R.id.relBack -> finishActivity()
            R.id.btnCourseNext -> {
                // coursePassed is set by advanceRound at the end of a course, so this button
                // either moves on to the next game or replays this one.
                if (coursePassed) openCourseMedium()
                else restartGame()
            }
        }
    }

    /**
     * Styles the course result texts and wires btnCourseNext, whose label and colour are set later
     * by showCourseResult.
     */
    private fun initCourseButtons() {
        findViewById<TextView>(R.id.textLargeMsg).setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        findViewById<TextView>(R.id.textSmallMsg).setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        nextButton = findViewById(R.id.btnCourseNext)
        nextButton.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        nextButton.setOnClickListener(this)
    }

    /**
     * Dims all nine pictures to 40% opacity after an answer or a timeout; answer_click then sets
     * the tapped picture back to full opacity so it stands out.
     */
    private fun dimOptions() {
        picButton1.alpha = ALPHA_DIM
        picButton2.alpha = ALPHA_DIM
        picButton3.alpha = ALPHA_DIM
        picButton4.alpha = ALPHA_DIM
        picButton5.alpha = ALPHA_DIM
        picButton6.alpha = ALPHA_DIM
        picButton7.alpha = ALPHA_DIM
        picButton8.alpha = ALPHA_DIM
        picButton9.alpha = ALPHA_DIM
    }

    /**
     * Binds the result panel and preloads the overlay icons; the wrong-face icon stays hidden
     * until showTimeOver shows it.
     */
    private fun setupResultViews() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        findViewById<TextView>(R.id.correctText).setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        findViewById<TextView>(R.id.bonusText).setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        findViewById<ImageView>(R.id.wrongicon).visibility = View.GONE
        loadImage(findViewById(R.id.scoreicon), R.drawable.favorite, 80, 80)
        loadImage(findViewById(R.id.wrongicon), R.drawable.wrongface2, 120, 120)
        RequestManagers.with(this)
             .load(Uri.parse("file:///android_asset/images/star1_1.png"))
             .apply(RequestOptions()
             .placeholder(R.drawable.loading)
             .error(R.drawable.loading)
             .override(180, 180)
            ).into(starImage)
        animateTada(findViewById(R.id.coinbonusContainer))
        animateBounce(findViewById(R.id.nextWord))
    }

    /**
     * Clears pending callbacks on whichever of the three handlers exist; null handlers are skipped
     * by the safe calls.
     */
    private fun stopHandlers() {
        try {
            delayHandler?.removeCallbacksAndMessages(null)
            overlayHandler?.removeCallbacksAndMessages(null)
            bonusHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {}
    }

    /**
     * Starts the chain to the next round: feedback slides out for 300 ms, then the coin bonus box
     * exits for another 300 ms, and RoundAdvanceListener calls advanceRound when that ends.
     */
    private fun animateNextOut() {
        // Disabled at once so a second tap cannot start a second chain and skip a round;
        // showTimeOver or a correct answer enables it again.
        findViewById<Button>(R.id.nextWord).isEnabled = false
        try {
            YoYo.with(getExitLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(ANIM_DURATION_OUT.toLong())
                .repeat(0)
                .playOn(feedbackText)
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    animateCoinBonusOut(this@PicturePickForm)
                }
            }, ANIM_DURATION_OUT.toLong())
        } catch (e: Exception) {}
    }

    /**
     * Undoes both disableOptions and dimOptions for the next round.
     */
    private fun enableOptions() {
        picButton1.isEnabled = true
        picButton2.isEnabled = true
        picButton3.isEnabled = true
        picButton4.isEnabled = true
        picButton5.isEnabled = true
        picButton6.isEnabled = true
        picButton7.isEnabled = true
        picButton8.isEnabled = true
        picButton9.isEnabled = true
        picButton1.alpha = 1f
        picButton2.alpha = 1f
        picButton3.alpha = 1f
        picButton4.alpha = 1f
        picButton5.alpha = 1f
        picButton6.alpha = 1f
        picButton7.alpha = 1f
        picButton8.alpha = 1f
        picButton9.alpha = 1f
    }

    /**
     * Blocks further taps once a round is decided; opacity is left to dimOptions.
     */
    private fun disableOptions() {
        picButton1.isEnabled = false
        picButton2.isEnabled = false
        picButton3.isEnabled = false
        picButton4.isEnabled = false
        picButton5.isEnabled = false
        picButton6.isEnabled = false
        picButton7.isEnabled = false
        picButton8.isEnabled = false
        picButton9.isEnabled = false
    }

    /**
     * The star only spins when a correct answer made it visible; showTimeOver hides it.
     */
    private fun rotateStarAndBringBonusForward() {
        if (starImage.visibility == View.VISIBLE) {
            val anim = AnimationUtils.loadAnimation(this, R.anim.rotate)
            starImage.startAnimation(anim)
        }
        findViewById<View>(R.id.coinbonusContainer).bringToFront()
    }

    /**
     * Both buttons share one listener, and onPlayAgainChoice tells them apart by the which
     * argument.
     */
    private fun showPlayAgainDialog() {
        val listener = DialogInterface.OnClickListener { dialog, which -> onPlayAgainChoice(this, dialog, which) }
        AlertDialog.Builder(this)
            .setMessage("Do you want to play again?")
            .setPositiveButton("YES", listener)
            .setNegativeButton("NO", listener)
            .show()
    }

    /**
     * New pickers mean every round starts unsolved again. The question order is reshuffled only,
     * without sortPassedWordsLast.
     */
    private fun restartGame() {
        // Score state and the pass flag are reset before new pickers are built, so stale solved
        // flags cannot count toward a new pass.
        correctCount = 0
        currentIndex = -1
        coursePassed = false
        // Cancelled before advanceRound calls start(), so the new round begins from the full two
        // minutes.
        roundTimer.cancel()
        updateScore()
        var selector: QuestionPicker
        Collections.shuffle(dataQuestions)
        rounds.clear()
        for (i in dataQuestions.indices) {
            Collections.shuffle(distractorPool)
            currentQuestion = dataQuestions[i]
            selector = QuestionPicker()
            if (fromCourse && padded) selector.pickWordsUnfiltered(9, distractorPool, currentQuestion)
            else selector.pickWords(9, distractorPool, currentQuestion)
            rounds.add(selector)
        }
        advanceRound()
    }

    /**
     * Resets the screen for a round, then either shows the next question or, when all rounds are
     * done, ends the pass.
     */
    private fun advanceRound() {
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        enableOptions()
        overlayLayout.visibility = View.INVISIBLE
        courseResultLayout.visibility = View.INVISIBLE
        // With 5 rounds, indices 0 to 4 are shown; once currentIndex is 4 the else branch runs.
        // With no rounds at all, -1 < -1 is false and the pass ends at once.
        if (currentIndex < rounds.size - 1) {
            answerRecorded = false
            currentIndex++
            showQuestion()
            roundTimer.start()
        } else {
            if (!fromCourse) {
                // Pending handler work is cleared so nothing fires behind the replay dialog.
                stopHandlers()
                showPlayAgainDialog()
            } else {
                var solvedCount = 0
                // A course passes only when at least 3 rounds were answered correctly; timed-out
                // rounds stay unsolved. Only distractorPool is padded, so a course with 2
                // words has 2 rounds and can never pass. With 5 words and 3 correct, it passes.
                coursePassed = true
                for (round in rounds) if (round.isSolved) solvedCount++
                if (solvedCount < 3) coursePassed = false
                showCourseResult(coursePassed)
            }
        }
    }

    /**
     * Fills and animates the course result panel; passed chooses between the continue and retry
     * looks of the same button.
     */
    private fun showCourseResult(passed: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.btnPronounce).visibility = View.INVISIBLE
        if (passed) {
            loadResourceImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            // The continue button stays hidden and appears with a bounce after DELAY_RESULTS, 3
            // seconds, so it cannot be tapped while the win sound and confetti start.
            nextButton.visibility = View.INVISIBLE
            nextButton.setBackgroundResource(R.drawable.button_bgr_green)
            nextButton.text = "CONTINUE"
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(Techniques.BounceInDown)
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(1000)
                        .repeat(0)
                        .onStart { animator: Animator? -> nextButton.visibility = View.VISIBLE }
                        .playOn(nextButton)
                }
            }, DELAY_RESULTS.toLong())
            findViewById<TextView>(R.id.textLargeMsg).text = "WELL-DONE"
            findViewById<TextView>(R.id.textSmallMsg).text = ""
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
            mediaPlayer = MediaPlayer.create(this, R.raw.clapping)
            playAudioAsync(mediaPlayer)
            if (courseId > Prefs.getCourseProgress(this)) Prefs.setCourseProgress(this, 1)
            showConfettiRain(findViewById<KonfettiView>(R.id.viewKonfetti))
        } else {
            // On failure the button is shown at once; since coursePassed is false, tapping it
            // calls restartGame.
            loadResourceImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
            nextButton.setBackgroundResource(R.drawable.button_bgr_red)
            nextButton.text = "Try again"
            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg).text = "You must complete at least 3 words. Come on!"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, R.raw.fail)
            playAudioAsync(mediaPlayer)
        }
        // The result image bounces in for both outcomes over 700 ms.
        YoYo.with(Techniques.BounceIn)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(DIALOG_ANIM_DURATION.toLong())
            .repeat(0)
            .playOn(findViewById(R.id.imgCourseResult))
    }

    /**
     * Requires the current picker to hold at least nine words, since indices 0 to 8 are read with
     * words!!.
     */
    private fun showQuestion() {
        stopHandlers()
        // The question text is the target word; answer_click compares the tapped tag with this
        // text.
        questionText.text = rounds[currentIndex].target!!.word
        loadVocabImageButton(this, picButton1, rounds[currentIndex].words!![0].imageName, 180, 180)
        loadVocabImageButton(this, picButton2, rounds[currentIndex].words!![1].imageName, 180, 180)
        loadVocabImageButton(this, picButton3, rounds[currentIndex].words!![2].imageName, 180, 180)
        loadVocabImageButton(this, picButton4, rounds[currentIndex].words!![3].imageName, 180, 180)
        loadVocabImageButton(this, picButton5, rounds[currentIndex].words!![4].imageName, 180, 180)
        loadVocabImageButton(this, picButton6, rounds[currentIndex].words!![5].imageName, 180, 180)
        loadVocabImageButton(this, picButton7, rounds[currentIndex].words!![6].imageName, 180, 180)
        loadVocabImageButton(this, picButton8, rounds[currentIndex].words!![7].imageName, 180, 180)
        loadVocabImageButton(this, picButton9, rounds[currentIndex].words!![8].imageName, 180, 180)
        // Each picture's tag is its word in lower case; because the match ignores case, any
        // picture whose word equals the target counts as correct.
        picButton1.setTag(rounds[currentIndex].words!![0].word.lowercase(Locale.getDefault()))
        picButton2.setTag(rounds[currentIndex].words!![1].word.lowercase(Locale.getDefault()))
        picButton3.setTag(rounds[currentIndex].words!![2].word.lowercase(Locale.getDefault()))
        picButton4.setTag(rounds[currentIndex].words!![3].word.lowercase(Locale.getDefault()))
        picButton5.setTag(rounds[currentIndex].words!![4].word.lowercase(Locale.getDefault()))
        picButton6.setTag(rounds[currentIndex].words!![5].word.lowercase(Locale.getDefault()))
        picButton7.setTag(rounds[currentIndex].words!![6].word.lowercase(Locale.getDefault()))
        picButton8.setTag(rounds[currentIndex].words!![7].word.lowercase(Locale.getDefault()))
        picButton9.setTag(rounds[currentIndex].words!![8].word.lowercase(Locale.getDefault()))
        // Durations grow from 500 ms to 1500 ms, so the nine pictures settle one after another
        // rather than all at once.
        YoYo.with(Techniques.BounceInLeft)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .playOn(picButton1)
        YoYo.with(Techniques.BounceInDown)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(600)
            .repeat(0)
            .playOn(picButton2)
        YoYo.with(Techniques.BounceInRight)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(picButton3)
        YoYo.with(Techniques.BounceInLeft)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(800)
            .repeat(0)
            .playOn(picButton4)
        YoYo.with(Techniques.BounceIn)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .playOn(picButton5)
        YoYo.with(Techniques.BounceInRight)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1200)
            .repeat(0)
            .playOn(picButton6)
        YoYo.with(Techniques.BounceInLeft)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1300)
            .repeat(0)
            .playOn(picButton7)
        YoYo.with(Techniques.BounceInUp)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1400)
            .repeat(0)
            .playOn(picButton8)
        YoYo.with(Techniques.BounceInRight)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1500)
            .repeat(0)
            .playOn(picButton9)
    }

    /**
     * Opens the next game of the course, level 2, passing on the course id and title.
     */
    private fun openCourseMedium() {
        val startMedium = Intent(this, GameMediumForm::class.java)
        // With FLAG_ACTIVITY_NO_HISTORY the started activity is not kept in the back stack once
        // the user leaves it; this activity itself is not finished.
        startMedium.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startMedium.putExtra("level", 2)
        startMedium.putExtra("called_from_course", true)
        startMedium.putExtra("course_id", courseId)
        startMedium.putExtra("course_title", courseTitle)
        startActivity(startMedium)
    }

    private fun onTopicMastered() {}

    /**
     * Both width and height 0 loads the drawable at its own size; any other pair is passed to
     * override as the target size. Load errors are swallowed.
     */
    private fun loadImage(imageView: ImageView, resourceId: Int, width: Int, height: Int) {
        try {
            if (width == 0 && height == 0) {
                val request = RequestManagers.with(this)
                    .load(resourceId)
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
                request.into(imageView)
            } else {
                RequestManagers.with(this)
                    .load(resourceId)
                    .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(width, height))
                    .into(imageView)
            }
        } catch (e: Exception) {}
    }

    /**
     * Shows the persisted total score from Prefs, not correctCount.
     */
    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    private fun exitForm(topic: String) {
        finish()
    }

    /**
     * Runs the same overlay flow as a correct answer, but with no coins and no solved mark, so the
     * round counts as missed.
     */
    private fun onTimeUp() {
        showTimeOver()
        try {
            // The bonus box is hidden first; animateCoinBonusHide makes it visible again as its
            // slide-in starts 500 ms later, now showing the wrong-face icon set by showTimeOver.
            val bonusView = findViewById<View>(R.id.coinbonusContainer)
            bonusView.visibility = View.INVISIBLE
            YoYo.with(getEnterLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(ICON_ANIM_DURATION.toLong())
                .repeat(0)
                .playOn(feedbackText)
            Handler().postDelayed({ animateCoinBonusHide(this@PicturePickForm) }, 500L)
        } catch (e: Exception) {}
        rotateStarAndBringBonusForward()
        findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
        overlayLayout.visibility = View.VISIBLE
        marqueeText?.visibility = View.INVISIBLE
        mediaPlayer = MediaPlayer.create(this, R.raw.fail)
        playAudioAsync(mediaPlayer)
        // The timer has already finished here; cancel just keeps its state consistent with a
        // correct answer.
        roundTimer.cancel()
        // The score is redrawn unchanged, since a timeout adds no points.
        updateScore()
        disableOptions()
    }

    /**
     * Switches the overlay to its timeout look: orange text, bonus points and score icon hidden,
     * wrong face shown, star stopped and hidden.
     */
    private fun showTimeOver() {
        feedbackText.setTextColor(Color.rgb(255, 99, 2))
        feedbackText.text = "Time Over"
        findViewById<View>(R.id.bonusText).visibility = View.GONE
        findViewById<View>(R.id.scoreicon).visibility = View.GONE
        findViewById<View>(R.id.wrongicon).visibility = View.VISIBLE
        starImage.clearAnimation()
        starImage.visibility = View.GONE
        dimOptions()
        // Re-enabled so the player can go on; animateNextOut disables it again on tap.
        findViewById<Button>(R.id.nextWord).isEnabled = true
    }

    /**
     * Adds an adaptive banner to adViewContainerMain and loads it; the listener shows the banner
     * on load and removes it from layout on failure.
     */
    private fun initAds() {
        try {
            val adLayout = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView.visibility = View.GONE
                }
            }
            adView.visibility = View.VISIBLE
            adLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView.setAdSize(adaptiveBannerSize(this))
            adView.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            // adView may not be assigned if the failure came before AdView was constructed, hence
            // the isInitialized check.
            if (this::adView.isInitialized) adView.visibility = View.GONE
        } catch (e: Exception) {
            if (this::adView.isInitialized) adView.visibility = View.GONE
        }
    }

    /**
     * Judges a tap on one of the nine pictures; a wrong tap only plays a sound and pulses, leaving
     * the round open and the timer running.
     */
    fun answer_click(v: View) {
        val chosenWord = v.tag.toString()
        // The target is read back from the question text rather than from the picker.
        val correctWord = questionText.text.toString()
        var isCorrect = false
        if (chosenWord.equals(correctWord, ignoreCase = true)) {
            isCorrect = true
            findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
            marqueeText?.visibility = View.INVISIBLE
            mediaPlayer = MediaPlayer.create(this, R.raw.worddone)
            playAudioAsync(mediaPlayer)
            feedbackText.setTextColor(Color.rgb(38, 243, 23))
            feedbackText.text = "CORRECT"
            findViewById<TextView>(R.id.bonusText).text = "+${CORRECT_POINTS}"
            // Each correct answer adds CORRECT_POINTS, 2, both to the stored score and to the
            // shared counter.
            Prefs.addScore(this, CORRECT_POINTS)
            setCounter(getCounter() + CORRECT_POINTS)
            accumulateHours(this)
            findViewById<View>(R.id.bonusText).visibility = View.VISIBLE
            findViewById<View>(R.id.scoreicon).visibility = View.VISIBLE
            findViewById<View>(R.id.wrongicon).visibility = View.GONE
            starImage.visibility = View.VISIBLE
            findViewById<Button>(R.id.nextWord).isEnabled = true
            dimOptions()
            v.alpha = 1f
            correctCount++
            if (!fromCourse) {
                // In topic mode the target word is saved in the database under the lower-cased
                // topic; with a null database nothing is saved.
                val mDatabase = getDatabase()
                if (mDatabase != null) {
                    val target = rounds[currentIndex].target!!
                    mDatabase.addWord(target, topicStr.lowercase(Locale.getDefault()), "13")
                }
                // After saving, the counts are compared again; once they match, the check is
                // switched off and the marquee is shown, so this branch runs at most once per
                // activity.
                if (!topicStr.equals("-", ignoreCase = true) && needsTopicCheck) {
                    val mDatabase2 = getDatabase()
                    var matched = false
                    if (mDatabase2 != null) {
                        matched = topicId == mDatabase2.countWords("13", topicStr.lowercase(Locale.getDefault()))
                    }
                    if (matched) {
                        needsTopicCheck = false
                        onTopicMastered()
                        marqueeText?.visibility = View.VISIBLE
                    }
                }
                // Equality rather than >= means the rating prompt is requested when the count
                // reaches 7; since restartGame resets correctCount, a replay can reach it again.
                if (correctCount == RATING_CORRECT_TARGET) {
                    AppRating.showIfDue(this)
                }
            } else {
                // In course mode the solved flag is what advanceRound counts at the end; topic
                // mode never sets it.
                rounds[currentIndex].isSolved = true
            }
        }
        if (!isCorrect) {
            marqueeText?.visibility = View.INVISIBLE
            mediaPlayer = MediaPlayer.create(this, R.raw.piano_do)
            playAudioAsync(mediaPlayer)
            // The tapped picture pulses with repeat(3) at 200 ms per pulse, and all pictures stay
            // enabled so the player can try again.
            YoYo.with(Techniques.Pulse)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(ANSWER_PULSE_MS.toLong())
                .repeat(3)
                .playOn(v)
        }
        if (isCorrect) {
            try {
                // Hidden first, then shown again by CoinBonusRevealListener when the slide-in
                // starts 500 ms later.
                findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
                YoYo.with(getEnterLeftAnimation())
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(ICON_ANIM_DURATION.toLong())
                    .repeat(0)
                    .playOn(feedbackText)
                Handler().postDelayed({ animateCoinBonusReveal(this@PicturePickForm) }, 500L)
            } catch (e: Exception) {}
            rotateStarAndBringBonusForward()
            // The overlay is still INVISIBLE, so the fade-in listener posts OverlayShowTask on
            // start to make it visible while the fade runs.
            val overlayFade = YoYo.with(Techniques.FadeIn)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(OVERLAY_DURATION.toLong())
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        Handler().post(OverlayShowTask(this@PicturePickForm))
                    }

                    override fun onAnimationEnd(animator: Animator) {}
                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
            overlayFade.playOn(overlayLayout)
            // Cancelling the timer stops onTimeUp from firing for a round that is already
            // answered.
            roundTimer.cancel()
            updateScore()
            disableOptions()
        }
    }

    /**
     * Back simply finishes the activity, like the on-screen back buttons.
     */
    override fun onBackPressed() {
        finishActivity()
    }

    /**
     * Cancels the countdown so onFinish cannot run after the activity is gone; the check covers an
     * onCreate that threw before the timer was built.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (this::roundTimer.isInitialized) {
                roundTimer.cancel()
            }
        } catch (e: Exception) {}
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * Inner class so it can reach progressBar and onTimeUp; the bar counts down from durationMs to
     * 0.
     */
    private inner class RoundTimer(durationMs: Long, tickMs: Long) : CountDownTimer(durationMs, tickMs) {
        init {
            // Sets the bar full when the timer is built; each later start() then relies on onTick
            // to redraw it.
            progressBar.max = durationMs.toInt()
            progressBar.setProgress(durationMs.toInt())
        }

        override fun onTick(millisUntilFinished: Long) {
            // millisUntilFinished fits in Int here because the duration is 120000 ms.
            progressBar.progress = millisUntilFinished.toInt()
        }

        override fun onFinish() {
            try {
                // No timeout overlay is shown if the activity is already finishing; exceptions in
                // the timeout path are swallowed.
                if (!this@PicturePickForm.isFinishing) {
                    progressBar.progress = 0
                    if (!timedOut) {
                        onTimeUp()
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Static nested runnables hold an explicit form reference instead of being inner classes; this
     * one shows the answer overlay.
     */
    private class OverlayShowTask(private val form: PicturePickForm) : Runnable {
        override fun run() {
            form.overlayLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the coin bonus box when the exit animation before the next round starts.
     */
    private class CoinBonusShowTask(private val form: PicturePickForm) : Runnable {
        override fun run() {
            form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the coin bonus box again after a timeout hid it.
     */
    private class CoinBonusRestoreTask(private val form: PicturePickForm) : Runnable {
        override fun run() {
            form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the coin bonus box again after a correct answer hid it.
     */
    private class CoinBonusRevealTask(private val form: PicturePickForm) : Runnable {
        override fun run() {
            form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Posted when the exit animation ends, so the next question appears only after the bonus box
     * has left.
     */
    private class AdvanceRoundTask(private val form: PicturePickForm) : Runnable {
        override fun run() {
            form.advanceRound()
        }
    }

    /**
     * Listens to animateCoinBonusOut: start makes the box visible for its exit, end moves on to
     * the next round.
     */
    private class RoundAdvanceListener(private val form: PicturePickForm) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            Handler().post(CoinBonusShowTask(form))
        }

        override fun onAnimationEnd(animator: Animator) {
            Handler().post(AdvanceRoundTask(form))
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    /**
     * Listens to animateCoinBonusHide and restores the box's visibility as the slide-in starts.
     */
    private class CoinBonusHideListener(private val form: PicturePickForm) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            Handler().post(CoinBonusRestoreTask(form))
        }

        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    /**
     * Listens to animateCoinBonusReveal and restores the box's visibility as the slide-in starts.
     */
    private class CoinBonusRevealListener(private val form: PicturePickForm) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            Handler().post(CoinBonusRevealTask(form))
        }

        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    companion object {
        /**
         * Points added to the stored score and counter for each correct answer.
         */
        private const val CORRECT_POINTS = 2
        private const val ANSWER_PULSE_MS = 200
        private const val OVERLAY_DURATION = 500
        /**
         * Milliseconds before the continue button appears on a passed course.
         */
        private const val DELAY_RESULTS = 3000
        private const val ANIM_DURATION_OUT = 300
        private const val ALPHA_DIM = 0.4f
        private const val DIALOG_ANIM_DURATION = 700
        private const val ICON_ANIM_DURATION = 700
        /**
         * Number of correct answers in one pass at which AppRating.showIfDue is called.
         */
        private const val RATING_CORRECT_TARGET = 7

        /**
         * Used on a timeout, 500 ms after the feedback text starts sliding in.
         */
        private fun animateCoinBonusHide(form: PicturePickForm) {
            YoYo.with(getEnterRightAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(500)
                .repeat(0)
                .withListener(CoinBonusHideListener(form))
                .playOn(form.findViewById(R.id.coinbonusContainer))
        }

        /**
         * Used on a correct answer, 500 ms after the feedback text starts sliding in.
         */
        private fun animateCoinBonusReveal(form: PicturePickForm) {
            YoYo.with(getEnterRightAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(500)
                .repeat(0)
                .withListener(CoinBonusRevealListener(form))
                .playOn(form.findViewById(R.id.coinbonusContainer))
        }

        /**
         * Last step of the next-button chain; its listener calls advanceRound when the 300 ms exit
         * ends.
         */
        private fun animateCoinBonusOut(form: PicturePickForm) {
            YoYo.with(getExitRightAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(300)
                .repeat(0)
                .withListener(RoundAdvanceListener(form))
                .playOn(form.findViewById(R.id.coinbonusContainer))
        }

        /**
         * YES rebuilds the rounds and dismisses the dialog; NO finishes the activity. Other which
         * values do nothing.
         */
        private fun onPlayAgainChoice(form: PicturePickForm, dialog: DialogInterface, which: Int) {
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    form.restartGame()
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    // This dialog only appears in topic mode, where onCreate already required the
                    // Topic extra, so the !! holds there.
                    val topic = form.intent.extras!!.getString("Topic")
                    form.exitForm(topic!!)
                }
            }
        }
    }
}
