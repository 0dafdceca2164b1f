/*
 * Runs a timed multiple-choice vocabulary quiz: each question shows a picture and the word in the
 * user's language, and the child picks the matching Italian word from four buttons. onCreate loads
 * the word list for either a topic or a course, shuffles it and calls loadNextQuestion, which
 * advances testIndex and fills the buttons. A correct click in answer_click scores points and
 * shows a feedback overlay with a sliding coin. NEXT then chains two short animations back into
 * loadNextQuestion. In topic mode a QuizTimer drives the progress bar and skips to the next
 * question when time runs out; course mode never starts the timer and ends on a result panel
 * instead of a dialog.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.graphics.Color
import android.graphics.drawable.Drawable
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
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.animateBounce
import app.vocab.animateTada
import app.vocab.getDatabase
import app.vocab.getCounter
import app.vocab.getEnterLeftAnimation
import app.vocab.getEnterRightAnimation
import app.vocab.getExitLeftAnimation
import app.vocab.getExitRightAnimation
import app.vocab.initDatabase
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.setCounter
import app.vocab.showMessageDialog
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic
import com.bumptech.glide.RequestBuilder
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

class VocabQuizForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Replaced in onCreate by the topic or course word list, shuffled, and for topics reordered so
     * previously passed words come last.
     */
    private var questions = ArrayList<VocabWord>()
    private var topic = ""
    /**
     * Starts at -1 because loadNextQuestion increments before indexing, so the first call shows
     * questions[0]; once it equals questions.size the quiz is over and answer_click ignores
     * clicks.
     */
    private var testIndex = -1
    private var correctCount = 0
    private lateinit var option1: Button
    private lateinit var option2: Button
    private lateinit var option3: Button
    private lateinit var option4: Button
    private lateinit var scoreText: TextView
    private lateinit var questionImage: ImageButton
    private lateinit var player: MediaPlayer
    private var adView: AdView? = null
    /**
     * Created once in onCreate and restarted for every topic question; answer_click and onDestroy
     * cancel it through the same instance.
     */
    private var timer: QuizTimer? = null
    /**
     * With the default 2-minute limit this gives 120000 / 100 = 1200 progress updates per
     * question.
     */
    private val tickIntervalMs: Long = 100
    /**
     * onCreate overrides this to 1000 ms in course mode, where the timer is never started anyway.
     */
    private var timeLimitMs = 2 * 60 * 1000L // Default time limit (2 minutes)
    /**
     * QuizTimer.onFinish checks this flag and only skips to the next question while it is false.
     */
    private var answered = false
    private lateinit var progressBar:ProgressBar
    /**
     * True when the intent extra "called_from_course" is true; it selects the course word list,
     * disables the timer and database saving, and ends the quiz with the course result panel.
     */
    private var fromCourse = false
    private var courseId = 0

    // Views related to results after each question
    private lateinit var overlay: RelativeLayout
    private lateinit var starImage: ImageView
    private lateinit var correctText: TextView
    private lateinit var nextButton: Button
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var courseNextButton: Button


    // Countdown for each question, shown on the progress bar
    private inner class QuizTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * The bar counts down from the full limit, so max and starting progress are both the limit
         * in milliseconds, e.g. 120000 for two minutes.
         */
        init {
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }
        override fun onTick(millisUntilFinished: Long) {
            progressBar.progress = millisUntilFinished.toInt()
        }

        /**
         * Reaching zero without an answer skips straight to the next question, with no feedback
         * overlay and no points.
         */
        override fun onFinish() {
            progressBar.progress = 0
            if (!answered) {
                onTimeUp()
            }
        }
    }

    /**
     * Reads the stored total from Prefs rather than a local counter, so the display includes
     * points earned in earlier sessions.
     */
    private fun updateScore() {
        scoreText.text= Prefs.getScore(this).toString()
    }


    /**
     * Disable 4 options
     */
    private fun disableOptions() {
        option1.isEnabled=false
        option2.isEnabled=false
        option3.isEnabled=false
        option4.isEnabled=false
    }

    /**
     * Enable 4 options
     */
    private fun enableOptions() {
        option1.isEnabled=true
        option2.isEnabled=true
        option3.isEnabled=true
        option4.isEnabled=true
    }


    /**
     * Return the word's translation in the user language.
     * @param wrd VocabWord object which has words in all languages in the app.
     * @return the translation, or an empty string for Italian or an unknown language
     */
    private fun getLocalizedWord(wrd: VocabWord): String {
        // Language codes are matched exactly as stored in Prefs; for example "de" returns the
        // german field, while any code not listed falls through and keeps the empty string.
        var out=""
        val language = Prefs.getLanguage(this)
        when (language) {
            "ar" -> out=wrd.arabic
            "bn" -> out=wrd.bengali
            "cs" -> out=wrd.czech
            "da" -> out=wrd.danish
            "de" -> out=wrd.german
            "en" -> out=wrd.english
            "es" -> out=wrd.spanish
            "fi" -> out=wrd.finnish
            "fr" -> out=wrd.french
            "gr" -> out=wrd.greek
            "he" -> out=wrd.hebrew
            "hi" -> out=wrd.hindi
            "hu" -> out=wrd.hungarian
            "id" -> out=wrd.indonesian
            "it" -> {}
            "ja" -> out=wrd.japanese
            "ko" -> out=wrd.korean
            "ms" -> out=wrd.malay
            "nb" -> out=wrd.norwegian
            "nl" -> out=wrd.dutch
            "po" -> out=wrd.polish
            "pt" -> out=wrd.portuguese
            "ro" -> out=wrd.romanian
            "ru" -> out=wrd.russian
            "sv" -> out=wrd.swedish
            "th" -> out=wrd.thai
            "tr" -> out=wrd.turkish
            "uk" -> out=wrd.ukrainian
            "vi" -> out=wrd.vietnamese
            "cns" -> out=wrd.chineseSimplified
            "cnt" -> out=wrd.chineseTraditional
        }
        return out
    }

    /**
     * Close the quiz window if back button is pressed or back button(top left) is pressed
     */
    private fun closeQuiz() {
        finish()
    }

    /**
     * Load an adaptive size banner ad
     */
    private fun loadBannerAd() {
        // Any failure while building or loading the banner hides the view instead of crashing the
        // quiz.
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            // The listener keeps the banner visible only after an ad loads and hides it on a load
            // error, so no empty strip stays on screen.
            adView!!.adListener =
                object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }
                }
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The adaptive size is set before loadAd, as the ads library needs a size before a
            // request is made.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Prepare and load the next question: its image, word and four options.
     * At the end of the quiz, show a message, or the course result when called from a course.
     */
    private fun loadNextQuestion() {
        // Undoes the state left by a correct answer, which hid the card and showed the overlay.
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        overlay.visibility = View.INVISIBLE
        val optionWords = ArrayList<String>()
        try {
            testIndex++
            if (testIndex < questions.size) {
                // Options were disabled after the previous correct answer, and clicked buttons got
                // a green or wrong background, so both are reset first.
                enableOptions()
                resetOptionColors()
                val currentWord = questions[testIndex]
                // The picture is requested at 250 by 250 pixels.
                loadVocabImageButton(
                    this,
                    questionImage,
                    currentWord.imageName,
                    250,
                    250
                )
                (findViewById<View>(R.id.txtForeignWord) as TextView).text = getLocalizedWord(currentWord)

                // add current correct word into a list
                optionWords.add(currentWord.word)

                // Add another 3 elements into the list randomly
                val candidates = questions.clone() as ArrayList<VocabWord>
                // A shuffled copy is used so the distractors change every question while the
                // question order in questions stays intact.
                Collections.shuffle(candidates)
                var counter = 0
                for (wrd in candidates) {
                    // The comparison ignores case, so another entry with the same Italian word as
                    // the answer is never offered as a wrong option.
                    if (!wrd.word.equals(currentWord.word, ignoreCase = true)) {
                        optionWords.add(wrd.word)
                        counter++
                    }
                    // Three distractors plus the correct word fill exactly the four buttons.
                    if (counter >= 3) {
                        break
                    }
                }
                // Shuffle the elements in the list
                Collections.shuffle(optionWords)

                // Now set the words for each option
                option1.text=optionWords[0]
                option2.text=optionWords[1]
                option3.text=optionWords[2]
                option4.text=optionWords[3]
                // Only topic quizzes are timed; course questions stay open until answered.
                if(!fromCourse)
                    timer!!.start()
            } else {
                // Reached when testIndex passes the last word, e.g. the eleventh call for a
                // ten-word list.
                if(!fromCourse)
                    showMessageDialog(this, "You've finished all quizzes.")
                else
                    showCourseResult(true)

            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Shows the bonus coin container.
     */
    private inner class ShowBonusRunnable internal constructor(private val form: VocabQuizForm) :
        Runnable {
        override fun run() {
            form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Loads the next question.
     */
    private inner class NextQuestionRunnable internal constructor(private val form: VocabQuizForm) : Runnable {
        override fun run() {
            form.loadNextQuestion()
        }
    }

    /**
     * Shows the bonus coin when the exit animation starts and loads the next question when it ends.
     */
    private inner class BonusAnimListener internal constructor(private val form: VocabQuizForm) : Animator.AnimatorListener {
        /**
         * Makes the coin container visible as the exit slide begins, so the slide-out is seen even
         * if the container had been hidden.
         */
        override fun onAnimationStart(a: Animator) {
            val h = Handler()
            val runnable: Runnable = ShowBonusRunnable(form)
            h.post(runnable)
        }

        /**
         * Posting to the main thread loads the next question once the coin has left the screen, so
         * the new card never appears under a moving coin.
         */
        override fun onAnimationEnd(a: Animator) {
            val h = Handler()
            val runnable: Runnable = NextQuestionRunnable(form)
            h.post(runnable)
        }

        override fun onAnimationCancel(a: Animator) {}

        override fun onAnimationRepeat(a: Animator) {}
    }

    /**
     * Slide the bonus coin out, then go to the next question.
     */
    private fun animateNextTransition(form: VocabQuizForm) {
        // Called 300 ms after NEXT, when the feedback text has finished sliding out; together that
        // is about 600 ms from the tap to the next question.
        YoYo.with(getExitRightAnimation())
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(300)
            .repeat(0)
            .withListener(BonusAnimListener(form))
            .playOn(form.findViewById(R.id.coinbonusContainer))
    }

    /**
     * Shows the bonus coin container.
     */
    private inner class CoinBonusShowRunnable internal constructor(private val form: VocabQuizForm) :
        Runnable {
        override fun run() {
            form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the bonus coin when the enter animation starts.
     */
    private inner class CoinBonusAnimListener internal constructor(private val form: VocabQuizForm) :
        Animator.AnimatorListener {
        /**
         * answer_click hides the container before this animation, and it becomes visible only when
         * the slide-in starts, so it never flashes in its final position first.
         */
        override fun onAnimationStart(a: Animator) {
            val h = Handler()
            val runnable: Runnable = CoinBonusShowRunnable(form)
            h.post(runnable)
        }

        override fun onAnimationEnd(a: Animator) {}
        override fun onAnimationCancel(a: Animator) {}
        override fun onAnimationRepeat(a: Animator) {}
    }

    /**
     * Slide the bonus coin in after a correct answer.
     */
    private fun animateCoinBonus(form: VocabQuizForm) {
        // Runs 500 ms after a correct answer, while the CORRECT text is still sliding in over 700
        // ms.
        YoYo.with(getEnterRightAnimation())
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .withListener(CoinBonusAnimListener(form))
            .playOn(form.findViewById(R.id.coinbonusContainer))
    }

    /**
     * Play a sound and set the feedback overlay for a correct or wrong answer.
     * @param correct whether the answer was correct
     */
    private fun showAnswerFeedback(correct: Boolean) {
        // Each call creates a new MediaPlayer and stores it in player, replacing the previous
        // reference.
        if (correct) {
            player = MediaPlayer.create(this, R.raw.worddone)
            playAudioAsync(player)
            correctText.setTextColor(Color.rgb(53, 219, 68))
            correctText.text = "CORRECT"
            starImage.visibility = View.VISIBLE
            val shake = AnimationUtils.loadAnimation(this, R.anim.rotate)
            starImage.startAnimation(shake)
            findViewById<View>(R.id.wrongicon).visibility = View.GONE
            (findViewById<View>(R.id.bonusText) as TextView).text = "+2"
            findViewById<View>(R.id.scoreicon).visibility = View.VISIBLE
            // Keeps the coin above the overlay's other views while it slides in.
            findViewById<View>(R.id.coinbonusContainer).bringToFront()
        } else {
            player = MediaPlayer.create(this, R.raw.wrong)
            playAudioAsync(player)
            correctText.setTextColor(Color.rgb(255, 99, 2))
            correctText.text = "TRY AGAIN"
            starImage.clearAnimation()
            starImage.visibility = View.INVISIBLE
            findViewById<View>(R.id.wrongicon).visibility = View.VISIBLE
            (findViewById<View>(R.id.bonusText) as TextView).text = ""
            findViewById<View>(R.id.scoreicon).visibility = View.GONE
        }
    }

    /**
     * Set all options colors to default
     */
    private fun resetOptionColors() {
        // Four shades of blue from darkest to lightest; needed because answer_click replaces a
        // clicked button's background with a drawable.
        option1.setBackgroundColor(Color.parseColor("#0F9FEF"))
        option2.setBackgroundColor(Color.parseColor("#1EA7F4"))
        option3.setBackgroundColor(Color.parseColor("#32B2F9"))
        option4.setBackgroundColor(Color.parseColor("#4EBCF9"))
    }

    /**
     * User clicks on an option.
     * A correct answer shows the feedback overlay, marks the button green, adds points and
     * saves the word; a wrong one marks the button as wrong and plays a sound.
     * @param v the option button
     */
    fun answer_click(v: View) {
        // Guards against clicks after the last question, when testIndex equals questions.size and
        // indexing would fail.
        if ((testIndex < questions.size)) {
            val s = (v as Button).text.toString()
            // Matches on the button text, so option buttons must show the exact Italian word;
            // letter case is ignored.
            val isCorrect = s.equals(
                questions[testIndex].word,
                ignoreCase = true
            )

            if (isCorrect) {
                findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
                overlay.visibility = View.VISIBLE
                showAnswerFeedback(true)
                v.setBackgroundResource(R.drawable.greenbutton)
                correctCount++
                Prefs.addScore(this, 2)
                // Adds the same 2 points to a separate counter besides the stored score.
                setCounter(getCounter() + 2)
                accumulateHours(this)
                if (!fromCourse) {
                    // Topic answers are saved under the lowercased topic with "10", the same
                    // values onCreate passes to loadWords to find passed words; course answers are
                    // not saved.
                    val db = getDatabase()
                    db?.addWord(questions[testIndex], topic.lowercase(Locale.getDefault()), "10")
                }
                updateScore()
                // Disabling the buttons stops a second click on the same question from scoring
                // again.
                disableOptions()
                // Cancelling here means the timer cannot skip the question while the feedback
                // overlay is showing.
                timer!!.cancel()
                try {
                    // Hidden until the delayed coin animation starts, which makes it visible
                    // again.
                    findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
                    YoYo.with(getEnterLeftAnimation())
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                        .playOn(correctText)
                    val form = this
                    // The 500 ms delay lets the CORRECT text start sliding in before the coin
                    // follows.
                    Handler().postDelayed(Runnable { animateCoinBonus(form) }, 500)

                }catch (ex:Exception){}

            } else {
                // A wrong answer only marks the button and plays a sound; options stay enabled and
                // the timer keeps running so the child can try again.
                v.setBackgroundResource(R.drawable.wrongbgr)
                player = MediaPlayer.create(this, R.raw.piano_do)
                playAudioAsync(player)
            }
        }
    }

    /**
     * User clicks on the back button of the phone; closes the quiz window
     */
    override fun onBackPressed() {
        closeQuiz()
    }

    /**
     * Dispatches clicks from the back, next and option buttons; the course result's CONTINUE closes
     * the quiz, as back does.
     * @param v the clicked view
     */
    override fun onClick(v: View) {
        when (v.id) {
            // The course result's CONTINUE button shares the back handling, so finishing a course
            // closes the quiz.
            R.id.backbutton, R.id.relBack, R.id.btnCourseNext -> {
                closeQuiz()
            }
            R.id.cmdVocab1, R.id.cmdVocab2, R.id.cmdVocab3, R.id.cmdVocab4 -> {
                answer_click(v)
            }
            R.id.cmdNext, R.id.nextWord -> {
                onNextPressed()
            }
        }
    }

    /**
     * Called from QuizTimer.onFinish when the time limit passes without a correct answer.
     */
    private fun onTimeUp(){
        loadNextQuestion()
    }

    /**
     * Read the intent extras (topic or course), set up the views, load the words
     * and show the first question.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_vocab_quiz)
        progressBar = findViewById(R.id.progressBar)
        topic = ""
        // Extras must be present; the non-null assertions throw if the activity starts without
        // them.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse= intent.extras!!.getBoolean("called_from_course")
        }
        // A course start reads the course id and hides the progress bar, because no timer runs in
        // that mode.
        if (fromCourse) {
            courseId= intent.extras!!.getInt("course_id")
            timeLimitMs= 1000
            progressBar.visibility=View.INVISIBLE
        }
        else
            topic = intent.extras!!.getString("Topic")!!
        // Database setup comes before any getDatabase call in answer_click or the sorting below.
        initDatabase(this)
        scoreText = (findViewById<TextView>(R.id.score))
        scoreText.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        option1 = (findViewById<Button>(R.id.cmdVocab1))
        option1.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        option2 = (findViewById<Button>(R.id.cmdVocab2))
        option2.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        option3 = (findViewById<Button>(R.id.cmdVocab3))
        option3.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        option4 = (findViewById<Button>(R.id.cmdVocab4))
        option4.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        questionImage = findViewById(R.id.imgQuestion)
        loadImage(this.findViewById(R.id.scoreicon), R.drawable.favorite, 80, 80);
        loadImage(this.findViewById(R.id.wrongicon), R.drawable.wrongface2, 120, 120);

        // The rest are views related to results after each question
        overlay = findViewById(R.id.relOverlay)
        overlay.visibility = View.INVISIBLE
        starImage = findViewById(R.id.star1)
        // The star image comes from the app's assets folder and is scaled to 150 by 150 pixels,
        // with a loading image shown meanwhile and on error.
        val requestManager = RequestManagers.getManagerFromFragment(this)
        val request = requestManager
            .load(Uri.parse("file:///android_asset/images/star1_1.png"))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(150, 150)
            )
        request.into(starImage)
        correctText = findViewById(R.id.correctText)
        correctText.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        nextButton = findViewById(R.id.nextWord)
        nextButton.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        nextButton.setOnClickListener(this)
        val bonusText = findViewById<TextView>(R.id.bonusText)
        bonusText.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        // Starts looping effects on the coin container and the NEXT button, both of which are
        // shown only inside the overlay.
        animateTada(findViewById(R.id.coinbonusContainer))
        animateBounce(findViewById(R.id.nextWord))
        option1.setOnClickListener(this)
        option2.setOnClickListener(this)
        option3.setOnClickListener(this)
        option4.setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)
        val formTitle = (findViewById<TextView>(R.id.form_title))
        formTitle.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val title: String?
        if (!fromCourse) {
            if (topic.equals("-", ignoreCase = true))
                title = "Pick the right vocab"
            else {
                // Topic.valueOf needs the extra to match an enum constant name exactly, otherwise
                // it throws IllegalArgumentException; "-" is handled above with a generic title.
                val topicObj: Topic = Topic.valueOf(topic)
                title = topicObj.displayName
            }
        }
        else {
            title= intent.extras!!.getString("course_title")
        }
        formTitle.text = title

        // Must run before loadNextQuestion, because a course with no words goes straight to
        // showCourseResult, which uses these views.
        setupCourseResultViews()
        if (!fromCourse)
            questions = wordsForTopic(this, topic)
        else
            questions = loadCourseWords(this, courseId)
        // Created after progressBar is assigned, since the timer's init block writes to it, and
        // before loadNextQuestion, which calls timer!!.start().
        timer = QuizTimer(timeLimitMs, tickIntervalMs)
        updateScore()
        // Shuffling first means words within each group, passed or not, come in random order.
        Collections.shuffle(questions)
        if (!fromCourse) {
            try {
                // If the database is null or loading fails, the catch leaves the shuffled order
                // unchanged.
                val db = getDatabase()!!
                val tp = topic.trim().lowercase(Locale.getDefault())
                val prevQuestions = db.loadWords(tp, "10")
                // Words previously saved as passed for this topic move to the end, so new words
                // are asked first.
                questions = sortPassedWordsLast(prevQuestions, questions)

            } catch (e: java.lang.Exception) {
            }
        }
        // Shows the first question, turning testIndex from -1 to 0.
        loadNextQuestion()
        // The banner is loaded only when the ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            // Runs only when the ads-removed flag in Prefs is 0.
            loadBannerAd()
        }
    }

    /**
     * Cancelling the timer stops onFinish from loading a question into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            adView!!.destroy()
        }
        // Stop the quiz timer
        timer?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Pausing and resuming the banner follows the activity lifecycle, so the ad does not
        // refresh while the screen is hidden.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    /**
     * User clicks on NEXT: slide the feedback text out, then move on to the next question.
     */
    fun onNextPressed() {
        try {
            // The feedback text slides out left over 300 ms, matching the delay before the coin
            // exit starts.
            YoYo.with(getExitLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(300)
                .repeat(0)
                .playOn(correctText)
            val form = this
            Handler().postDelayed(Runnable { animateNextTransition(form) }, 300)
        } catch (ex: java.lang.Exception) {
        }
    }





    /**
     * Every view it sets up is lateinit and read by showCourseResult, so this must run before the
     * quiz can end.
     */
    private fun setupCourseResultViews(){
        courseResultLayout=findViewById(R.id.relCourseResult)
        courseResultLayout.visibility=View.INVISIBLE
        (findViewById<View>(R.id.textLargeMsg) as TextView).typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.textSmallMsg) as TextView).typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        courseNextButton = findViewById(R.id.btnCourseNext)
        courseNextButton.typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        courseNextButton.setOnClickListener(this)
    }

    /**
     * Called only with true, when the last course word is done.
     */
    private fun showCourseResult(passed: Boolean){
        // The overlay is hidden so the result panel is not covered by the last question's
        // feedback.
        courseResultLayout.visibility=View.VISIBLE
        overlay.visibility = View.INVISIBLE
        // The passing branch shows a cup, a green CONTINUE button and a well-done sound; the other
        // branch shows a red button, a fail message and a fail sound.
        if(passed){
            loadResourceImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wincup, 200,200)
            courseNextButton.setBackgroundResource(R.drawable.greenbutton)
            courseNextButton.text="CONTINUE"
            (findViewById<View>(R.id.textLargeMsg) as TextView).text="WELL-DONE"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text=""
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(Color.rgb(46, 198, 70));
            player = MediaPlayer.create(this, R.raw.welldone)
        }else{
            loadResourceImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wrongface2, 200,200)
            courseNextButton.setBackgroundResource(R.drawable.redbutton)
            courseNextButton.text="Try again"
            (findViewById<View>(R.id.textLargeMsg) as TextView).text="FAIL"
            (findViewById<View>(R.id.textSmallMsg) as TextView).text="You have to pass all words"
            (findViewById<View>(R.id.textLargeMsg) as TextView).setTextColor(Color.rgb(215, 20, 27));
            player = MediaPlayer.create(this, R.raw.fail)
        }
        // Plays whichever sound the branch above created.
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
     * Load a drawable resource into an image view, resized to w x h unless both are 0.
     * @param view The view showing the image
     * @param resourceId Drawable resource id of the image
     */
    private fun loadImage(
        view: ImageView,
        resourceId: Int,
        w: Int,
        h: Int
    ) {
        try {
            val requestManager = RequestManagers.getManagerFromFragment(this)
            val request: RequestBuilder<Drawable>
            // Passing 0 for both sizes loads the drawable at its native size; any other pair
            // resizes it, e.g. 80 by 80 for the score icon.
            if (w == 0 && h == 0) {
                request = requestManager
                    .load(resourceId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                    )
            } else {
                request = requestManager
                    .load(resourceId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(w, h)
                    )
            }
            request.into(view)
        } catch (e: java.lang.Exception) {
        }
    }

}
