/*
 * Runs a timed multiple-choice quiz in which each question shows an Italian word and four buttons
 * holding translations in the user's chosen app language: one correct and three taken from other
 * words in the same list. onCreate reads the launch extras and picks between two modes. Topic mode
 * uses the topic's words, puts words already passed last and runs a countdown per question. Course
 * mode uses the course's words, builds a 1000 ms timer that is never started and shows a result
 * screen when the list runs out. loadNextQuestion advances testIndex and fills the buttons, and
 * answer_click checks the tapped text and awards score. After a correct answer the next button,
 * through moveToNextWord and NextWordListener, leads back to loadNextQuestion, as does a timer
 * timeout; all of these share testIndex and questions.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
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

import java.util.Locale

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.animateBounce
import app.vocab.animateTada
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.getEnterLeftAnimation
import app.vocab.getEnterRightAnimation
import app.vocab.getExitLeftAnimation
import app.vocab.getExitRightAnimation
import app.vocab.initDatabase
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageView
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.showMessageDialog
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic

/**
 * Implements View.OnClickListener itself, so every button registered in onCreate is routed through
 * onClick.
 */
class WordTranslationQuizForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate and shuffled there; in topic mode it is then reordered so passed words
     * come last, and testIndex indexes into it.
     */
    private lateinit var questions: java.util.ArrayList<VocabWord>

 private lateinit var courseResultLayout: RelativeLayout
 /**
  * In milliseconds: 2 * 60 * 1000 = 120000 in topic mode. Course mode replaces it with 1000 before
  * the QuestionTimer is built.
  */
 private var timeLimit = 2 * 60 * 1000.toLong() // total time limit
 /**
  * 100 ms between onTick calls, so a 120000 ms limit moves the progress bar in about 1200 steps.
  */
 private val tickInterval = (1 * 100).toLong() // interval

 /**
  * Starts at -1 so the first loadNextQuestion call raises it to 0; once the list is used up it
  * equals questions.size, which answer_click and the pronounce branch check for.
  */
 private var testIndex = -1
 private var correctCount = 0
 private var timer: QuestionTimer? = null
 private lateinit var answerButton1: Button
 private lateinit var answerButton2: Button
 private lateinit var answerButton3: Button
 private lateinit var answerButton4: Button
 private lateinit var overlay: RelativeLayout
 private lateinit var feedbackText: TextView
    private lateinit var starIcon: ImageView
    private lateinit var nextButton: Button
  /**
   * Checked in QuestionTimer.onFinish; while it is true, a timeout does not load another question.
   */
  private var finished = false
 private lateinit var scoreText: TextView
 private lateinit var questionWord: TextView
    /**
     * Reassigned with a fresh MediaPlayer for each sound; being lateinit, it holds nothing until
     * the first sound is played.
     */
    private lateinit var player: MediaPlayer
 private lateinit var progressBar: ProgressBar
    private lateinit var topic: String
 private lateinit var btnCourseNext: Button
 private var adView: AdView? = null
 /**
  * Code from Prefs.getLanguage that translationOf maps to one translation field of a VocabWord.
  */
 private var language = ""
 /**
  * Set from the "called_from_course" extra; it switches the word source, timer use, database
  * writes and what happens at the end of the list.
  */
 private var calledFromCourse = false
    private  var courseId = 0

    /**
     * Reads the stored total from Prefs rather than a local count, so it shows the points just
     * added by Prefs.addScore in answer_click.
     */
    private fun updateScore() {
        val score: Int = Prefs.getScore(this)

        scoreText.text = score.toString()
    }

    /**
     * Used after a correct answer so further taps cannot score again; loadNextQuestion re-enables
     * the buttons through enableAnswers.
     */
    private fun disableAnswers() {
        answerButton1.isEnabled = false
        answerButton2.isEnabled = false
        answerButton3.isEnabled = false
        answerButton4.isEnabled = false
    }

    private fun enableAnswers() {
        answerButton1.isEnabled = true
        answerButton2.isEnabled = true
        answerButton3.isEnabled = true
        answerButton4.isEnabled = true
    }

    // Translation of the word in the selected app language
    private fun translationOf(word: VocabWord): String {
        // Any code not listed here, including an empty language, maps to an empty string.
        return when (language) {
            "ar" -> word.arabic
            "bn" -> word.bengali
            "cs" -> word.czech
            "da" -> word.danish
            "de" -> word.german
            "en" -> word.english
            "es" -> word.spanish
            "fi" -> word.finnish
            "fr" -> word.french
            "gr" -> word.greek
            "he" -> word.hebrew
            "hi" -> word.hindi
            "hu" -> word.hungarian
            "id" -> word.indonesian
            "it" -> word.italian
            "ja" -> word.japanese
            "ko" -> word.korean
            "ms" -> word.malay
            "nb" -> word.norwegian
            "nl" -> word.dutch
            "po" -> word.polish
            "pt" -> word.portuguese
            "ro" -> word.romanian
            "ru" -> word.russian
            "sv" -> word.swedish
            "th" -> word.thai
            "tr" -> word.turkish
            "uk" -> word.ukrainian
            "vi" -> word.vietnamese
            "cns" -> word.chineseSimplified
            "cnt" -> word.chineseTraditional
            else -> ""
        }
    }

    /**
     * Shared by the back press, both back controls and the course result button; it only closes
     * the activity.
     */
    private fun exitQuiz(){
        finish()
    }

    /**
     * Builds the AdView in code and adds it to the container; the listener hides the banner when
     * loading fails and shows it once loaded. NoClassDefFoundError is an Error, not an Exception,
     * so it gets its own catch; either failure hides the banner instead of ending the activity.
     */
    private fun loadBannerAd() {
        try {
            val container = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {         // Code to be executed when an ad request fails.
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    adView!!.visibility = View.VISIBLE
                }
            }
            // Shown before loading starts; onAdFailedToLoad hides it again if the request fails.
            adView!!.visibility = View.VISIBLE
           container.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd is called with the request.
            adView!!.adSize = adaptiveBannerSize(this)
            adView!!.loadAd(adRequest)
        }catch (e: NoClassDefFoundError){
            adView?.visibility = View.GONE
        }
        catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun loadNextQuestion() {
        // Restores the question card and hides the feedback overlay that a correct answer showed.
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        overlay.visibility = View.INVISIBLE
        val answers = java.util.ArrayList<String>()
        try {
            // The increment comes before the bounds check, so past the last question the else
            // branch ends the quiz and testIndex stays at questions.size.
            testIndex++
            if (testIndex < questions.size) {
                enableAnswers()
                resetAnswerColors()
                val correct = questions[testIndex]
                questionWord.text = correct.italian
                val correctAnswer: String = translationOf(correct)
                answers.add(correctAnswer)
                // A copy is shuffled so picking distractors does not disturb the question order in
                // questions.
                val pick = java.util.ArrayList(questions)
                pick.shuffle()
                var count = 0

                val iterator = pick.iterator()
                // Takes the first three words of the shuffled copy whose Italian text differs,
                // ignoring case, from the question word. In a 10-word list with distinct words,
                // this means the first three entries other than the question itself.
                while (count < 3&& iterator.hasNext()) {
                    val word = iterator.next()
                    if (!word.italian.equals(correct.italian, ignoreCase = true)) {
                        // skip the correct word itself
                        answers.add(translationOf(word))
                        count++
                    }
                }
                // The correct answer was added first, so this shuffle is what moves it to a random
                // button.
                answers.shuffle()
                // Reads entries 0 to 3, so the list needs at least four words with different
                // Italian text; otherwise indexing throws and the empty catch ends the method.
                answerButton1.text = answers[0]
                answerButton2.text = answers[1]
                answerButton3.text = answers[2]
                answerButton4.text = answers[3]
                // Course mode never starts the timer, so its 1000 ms limit only shapes the hidden
                // progress bar.
                if (!calledFromCourse) timer!!.start()
            }else{
                // At the end of the list, topic mode shows a dialog and course mode shows the
                // success result screen.
                if (!calledFromCourse)
                 showMessageDialog(this, "You've finished all quizzes.")
                else
                    showCourseResult(true)
            }
        }catch (ex: Exception){
        }
    }

    /**
     * Fills the feedback overlay. Correct plays a sound and shows green text, a spinning star and
     * a "+2" bonus; wrong plays another sound, shows the wrong icon and clears the bonus.
     */
    private fun showFeedback(correct: Boolean) {

        if (correct) {
            player = MediaPlayer.create(this, R.raw.worddone)
            playAudioAsync(player)
            feedbackText.setTextColor(Color.rgb(53, 219, 68))
            feedbackText.text = "CORRECT"
            starIcon.visibility = View.VISIBLE
            val rotation = AnimationUtils.loadAnimation(this, R.anim.rotate)
            starIcon.startAnimation(rotation)
            findViewById<ImageView>(R.id.wrongicon).visibility = View.GONE
            val bonus = findViewById<TextView>(R.id.bonusText)
            bonus.text = "+2"
            findViewById<View>(R.id.scoreicon).visibility = View.VISIBLE
            // Raises the coin bonus container above its siblings in the same parent so it draws on
            // top.
            findViewById<View>(R.id.coinbonusContainer).bringToFront()
        } else {
            player = MediaPlayer.create(this, R.raw.wrong)
            playAudioAsync(player)
            feedbackText.setTextColor(Color.rgb(255, 99, 2))
            feedbackText.text = "TRY AGAIN"

            // Stops any rotation left from an earlier correct answer before the star is hidden.
            starIcon.clearAnimation()
            starIcon.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.wrongicon).visibility = View.VISIBLE
            val bonus = findViewById<TextView>(R.id.bonusText)
            bonus.text = ""
            findViewById<View>(R.id.scoreicon).visibility = View.GONE
        }
    }

    /**
     * Each button gets its own shade; loadNextQuestion calls this to undo green or wrong
     * backgrounds set on the previous question.
     */
    private fun resetAnswerColors() {
        answerButton1.setBackgroundColor(Color.parseColor("#0F9FEF"))
        answerButton2.setBackgroundColor(Color.parseColor("#1EA7F4"))
        answerButton3.setBackgroundColor(Color.parseColor("#32B2F9"))
        answerButton4.setBackgroundColor(Color.parseColor("#4EBCF9"))
    }

    /**
     * Must run before showCourseResult, because it assigns courseResultLayout and btnCourseNext;
     * the panel starts hidden. Clicks on btnCourseNext go through onClick to exitQuiz.
     */
    private fun initCourseResult() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        courseResultLayout.visibility = View.INVISIBLE
        val textLargeMsg = findViewById<TextView>(R.id.textLargeMsg)
        textLargeMsg.setTypeface(FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        ))
        val textSmallMsg = findViewById<TextView>(R.id.textSmallMsg)
        textSmallMsg.setTypeface(FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        ))
        btnCourseNext = findViewById<Button>(R.id.btnCourseNext)
        btnCourseNext.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        btnCourseNext.setOnClickListener(this)
    }

    /**
     * Fills and shows the course result panel. Success uses the cup image, a green CONTINUE button
     * and the well-done sound; failure uses the wrong face, a red button and the fail sound.
     */
    private fun showCourseResult(success: Boolean) {
        courseResultLayout!!.visibility = View.VISIBLE
        overlay!!.visibility = View.INVISIBLE
        if (success) {
            loadResourceImageView(
                this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wincup, 200, 200
            )
            btnCourseNext!!.setBackgroundResource(R.drawable.greenbutton)
            btnCourseNext!!.text = "CONTINUE"
            findViewById<TextView>(R.id.textLargeMsg).text = "WELL-DONE"
            findViewById<TextView>(R.id.textSmallMsg).text = ""
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
            player = MediaPlayer.create(this, R.raw.welldone)
        } else {
            loadResourceImageView(
                this,
                findViewById<ImageView>(R.id.imgCourseResult),
                R.drawable.wrongface2,
                200,
                200
            )
            btnCourseNext!!.setBackgroundResource(R.drawable.redbutton)
            btnCourseNext!!.text = "Try again"
            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg).text = "You have to pass all words"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, R.raw.fail)
        }
        playAudioAsync(player)
        // Bounces the result image in over 700 ms, with no delay and no repeat.
        YoYo.with(Techniques.BounceIn).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(
                700
            ).repeat(0).playOn(findViewById(R.id.imgCourseResult))
    }

    /**
     * With width and height both 0 the image loads at its natural size; otherwise it is overridden
     * to that pixel size. Both the placeholder and the error image are the loading drawable. Any
     * exception, including a null imgView reaching !!, is swallowed.
     */
    private fun loadImage(imgView: ImageView?, resId: Int, imgWidth: Int, imgHeight: Int) {
        try {
            val request: com.bumptech.glide.RequestBuilder<*>
            request = if (imgWidth == 0 && imgHeight == 0) {
                RequestManagers.getManagerFromContext(this)
                    .load(resId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                    )
            } else {
                RequestManagers.getManagerFromContext(this)
                    .load(resId)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.loading)
                            .override(imgWidth, imgHeight)
                    )
            }
            request.into(imgView!!)
        } catch (ex: Exception) {
        }
    }

    /**
     * The timeout path loads the next question without feedback or score, so an unanswered
     * question is simply passed over.
     */
    private fun loadNextQuestionAfterTimeout() {
        loadNextQuestion()
    }

    /**
     * Compares the tapped button's text with the current word's translation, ignoring case. A
     * correct answer adds 2 to the Prefs score and 2 to the counter, calls accumulateHours and, in
     * topic mode, stores the word with "10" under the lowercased topic; onCreate reads that same
     * table and value back to sort passed words last. A wrong answer only marks the button and
     * plays a sound; buttons stay enabled and the timer keeps running, so the user can try again.
     */
    fun answer_click(v: View) {
        if (testIndex < questions.size) {
            val btn = v as Button
            val answer = btn.text.toString()
            val current = questions[testIndex]
            val correctAnswer = translationOf(current)
            val isCorrect = answer.equals(correctAnswer, ignoreCase = true)
            if (isCorrect) {
                findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
                overlay.visibility = View.VISIBLE
                showFeedback(true)
                btn.setBackgroundResource(R.drawable.greenbutton)
                correctCount++
                Prefs.addScore(this, 2)
                setCounter(getCounter() + 2)
                accumulateHours(this)
                if (!calledFromCourse) {
                    val db = getDatabase()
                    db?.addWord(current, topic.lowercase(Locale.getDefault()), "10")
                }
                updateScore()
                disableAnswers()
                // Cancelling stops the timer's onFinish from loading a question while feedback is
                // shown; from here the next button moves on.
                timer!!.cancel()
                try {
                    // Hidden here; CoinBonusListener makes it visible when its enter animation
                    // starts.
                    findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
                    YoYo.with(getEnterLeftAnimation()).pivot(
                        YoYo.CENTER_PIVOT,
                        YoYo.CENTER_PIVOT
                    ).interpolate(AccelerateDecelerateInterpolator())
                        .delay(0).duration(
                            700
                        ).repeat(0).playOn(feedbackText)
                    // The feedback text enters over 0 to 700 ms, and the coin container enters
                    // from 500 to 1000 ms, so the two overlap for 200 ms.
                    Handler().postDelayed({
                        YoYo.with(getEnterRightAnimation()).pivot(
                            YoYo.CENTER_PIVOT,
                            YoYo.CENTER_PIVOT
                        )
                            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                            .duration(
                                500
                            ).repeat(0).withListener(CoinBonusListener(this))
                            .playOn(findViewById(R.id.coinbonusContainer))
                    }, 500)
                } catch (ex: Exception) {
                }
            } else {
                // The timer is not touched here, so time keeps running after a wrong answer.
                btn.setBackgroundResource(R.drawable.wrongbgr)
                player = MediaPlayer.create(this, R.raw.piano_do)
                playAudioAsync(player)
            }
        }
    }

    override fun onBackPressed() {
        exitQuiz()
    }

    /**
     * Back controls and the course result button close the quiz, the next controls animate to the
     * next word, and the four answer buttons go to answer_click.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack, R.id.btnCourseNext -> {
                exitQuiz()
            }

            R.id.cmdNext, R.id.nextWord -> moveToNextWord()
            R.id.btnPronounce ->                 try {
                // Clamps to the last question, so once the list is used up the pronounce button
                // replays the last word; an empty list leaves index -1, which throws into the
                // empty catch.
                if (testIndex >= questions.size) testIndex = questions.size - 1
                player = MediaPlayer()
                val word = questions[testIndex]

                playItem(this, word,null, player)
            } catch (ex: Exception) {
            }

            R.id.cmdVocab1, R.id.cmdVocab2, R.id.cmdVocab3, R.id.cmdVocab4 -> answer_click(v)
        }
    }


    /**
     * Order matters: views and mode flags are set first, then initCourseResult, the word list, the
     * timer and the first question, and ads come last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_word_translation_quiz)

        progressBar = findViewById(R.id.progressBar)

        language = Prefs.getLanguage(this)
        topic = ""

        // The activity needs extras; without them !! throws here.
        val extra = intent.extras!!
        if (extra.containsKey("called_from_course"))
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")


        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            // Set before the QuestionTimer is constructed near the end of onCreate, so the course
            // timer uses 1000 ms.
            timeLimit = 1000

            progressBar.visibility = View.INVISIBLE
        }
        else {
            // Topic mode needs a "Topic" extra, which is lowercased into the database table name
            // and, unless it is "-", passed to Topic.valueOf, so it must match an enum constant
            // exactly.
            topic = intent.extras!!.getString("Topic")!!
        }
      // Runs before any getDatabase call here or in answer_click.
      initDatabase(this)
        scoreText = findViewById(R.id.score)
        scoreText.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        answerButton1 = findViewById(R.id.cmdVocab1)
        answerButton1.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        answerButton2 = findViewById(R.id.cmdVocab2)
        answerButton2.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        answerButton3 = findViewById(R.id.cmdVocab3)
        answerButton3.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        answerButton4 = findViewById(R.id.cmdVocab4)
        answerButton4.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        questionWord = findViewById(R.id.txtQuestionWord)

        // Icons toggled by showFeedback, loaded at 80x80 and 120x120 pixels.
        loadImage(findViewById(R.id.scoreicon), R.drawable.favorite, 80, 80)
        loadImage(findViewById(R.id.wrongicon), R.drawable.wrongface2, 120, 120)

        overlay = findViewById(R.id.relOverlay)
        overlay.visibility = View.INVISIBLE
        starIcon = findViewById(R.id.star1)
        // The star is loaded from app assets at 150x150 with the same loading placeholder.
        RequestManagers.getManagerFromContext(this)
            .load(Uri.parse("file:///android_asset/images/star1_1.png"))
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading).override(150, 150)
            )
            .into(starIcon)
        feedbackText = findViewById(R.id.correctText)
        feedbackText.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        nextButton = findViewById(R.id.nextWord)
        nextButton.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        nextButton.setOnClickListener(this)
        val bonusText = findViewById<TextView>(R.id.bonusText)
        bonusText.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
        val coin =
            findViewById<View>(R.id.coinbonusContainer)
        animateTada(coin)
        animateBounce(findViewById(R.id.nextWord))

        answerButton1.setOnClickListener(this)
        answerButton2.setOnClickListener(this)
        answerButton3.setOnClickListener(this)
        answerButton4.setOnClickListener(this)

        findViewById<ImageButton>(R.id.btnPronounce).setOnClickListener(this)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        val form_title = findViewById<TextView>(R.id.form_title)
        form_title.typeface = FontLoader.load(
            "fonts/Dosis-Bold.ttf",
            this
        )
            // Topic mode shows the Topic's display name, or fixed text when the topic is "-";
            // course mode uses the "course_title" extra.
            form_title.text = if (!calledFromCourse)
                if (!topic.equals("-", ignoreCase = true)) Topic.valueOf(topic)
                    .displayName else "Pick the right vocab" else extra.getString("course_title")


        // Must come before loadNextQuestion, because in course mode an empty list goes straight to
        // showCourseResult.
        initCourseResult()

       questions = if (!calledFromCourse)
            wordsForTopic(this, topic)
        else loadCourseWords(
            this,  courseId
        )

        // Built after timeLimit has its final value; its init writes to progressBar, which was
        // assigned at the top of onCreate.
        timer = QuestionTimer(timeLimit, tickInterval)
        updateScore()
        // The shuffle comes first; in topic mode sortPassedWordsLast then reorders the shuffled
        // list.
        questions.shuffle()

        if (!calledFromCourse) {
            try {
                val db = getDatabase()
                var table = topic.trim().lowercase(Locale.getDefault());
                // Reads the words stored with "10" by answer_click for this topic; if this fails,
                // the shuffled order stays.
                var passed = db!!.loadWords(table, "10");
                questions = sortPassedWordsLast(passed, questions)
            } catch (ex: Exception) {
            }
        }

        // Shows the first question at once and, in topic mode, starts the countdown.
        loadNextQuestion()


        // Ads load only when the ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) loadBannerAd()
    }

     /**
      * Cancels the countdown so onFinish cannot call loadNextQuestion after the activity is
      * destroyed.
      */
     override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

  override fun onPause() {
        super.onPause()
    }

   override fun onResume() {
        super.onResume()
    }

    /**
     * The feedback text exits over 300 ms, and after a 300 ms wait the coin container exits over
     * 300 ms; NextWordListener loads the next question when that ends, about 600 ms after the tap.
     */
    fun moveToNextWord() {
        try {
            YoYo.with(getExitLeftAnimation()).pivot(
                YoYo.CENTER_PIVOT,
                YoYo.CENTER_PIVOT
            ).interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(
                    300
                ).repeat(0).playOn(feedbackText)
            Handler().postDelayed({
                YoYo.with(getExitRightAnimation()).pivot(
                    YoYo.CENTER_PIVOT,
                    YoYo.CENTER_PIVOT
                )
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                    .duration(
                        300
                    ).repeat(0).withListener(NextWordListener(this))
                    .playOn(findViewById(R.id.coinbonusContainer))
            }, 300)
        } catch (ex: Exception) {
        }
    }

    /**
     * Makes the coin container visible when its exit animation starts and loads the next question
     * when it ends. Each Runnable is posted to a new Handler bound to the looper of the thread
     * running the callback.
     */
    private class NextWordListener(private val form: WordTranslationQuizForm) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            Handler().post(showBonusRunner(form))
        }

        override fun onAnimationEnd(animation: Animator) {
            Handler().post(executeRunner(form))
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        private class executeRunner(private val form: WordTranslationQuizForm) : Runnable {
            override fun run() {
                form.loadNextQuestion()
            }

        }

        private class showBonusRunner(private val form: WordTranslationQuizForm) : Runnable {
            override fun run() {
                form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
            }

        }
    }

    /**
     * Only the start callback acts: it makes the coin container, hidden in answer_click, visible
     * as its enter animation begins.
     */
    private class CoinBonusListener(private val form: WordTranslationQuizForm) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            Handler().post(showBonusRunner(form))
        }

        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        private class showBonusRunner(private val form: WordTranslationQuizForm) : Runnable {
            override fun run() {
                form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
            }

        }
    }

    /**
     * An inner class, so it can reach the activity's progressBar. The init sets both the bar's max
     * and its progress to the full time, for example 120000, so the bar starts full.
     */
    private inner class QuestionTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        init {

            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Each tick, about every 100 ms, sets the bar to the milliseconds still left.
            progressBar.progress = millisUntilFinished.toInt()
        }

        /**
         * Empties the bar and, unless finished is set, moves to the next question as if it had
         * been skipped.
         */
        override fun onFinish() {
            progressBar.progress = 0
            if (!finished) {
                loadNextQuestionAfterTimeout()
            }
        }
    }

}
