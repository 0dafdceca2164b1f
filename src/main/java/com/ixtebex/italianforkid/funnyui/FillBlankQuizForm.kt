/*
 * Runs a four-choice fill-in-the-blank quiz screen that reads its question list and saved position
 * from the launching intent and Prefs. onCreate binds the views, loads the questions and shows the
 * current one; every tap then goes through onClick, which either grades an answer, advances,
 * resets or closes. The shared flags answered and finished decide what the answer and Next buttons
 * do at each moment. Progress is saved to Prefs on each advance and on reset, so reopening resumes
 * at the same question.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.language.CountryQuiz
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.adaptiveBannerSize
import app.vocab.loadCountryQuizzes
import app.vocab.showConfettiShortRain
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Acts as its own click listener, so every button registered in onCreate is routed through onClick
 * by view id.
 */
class FillBlankQuizForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var txtQuestion: TextView
    private lateinit var btnAnswer1: Button
    private lateinit var btnAnswer2: Button
    private lateinit var btnAnswer3: Button
    private lateinit var btnAnswer4: Button
    private lateinit var btnNext: Button

    /**
     * Stays null until loadQuestions assigns it; later code dereferences it with !!.
     */
    private var questions: ArrayList<CountryQuiz>? = null
    /**
     * Zero-based position in questions, mirrored into Prefs whenever it changes.
     */
    private var currentIndex = 0
    /**
     * True once the current question has been answered correctly; blocks further grading and gates
     * the delayed Next reveal.
     */
    private var answered = false
    /**
     * Set by showCompletion and cleared by reset; switches the Next button from advancing to
     * closing the screen.
     */
    private var finished = false
    /**
     * Created only when ads are enabled, so the lifecycle methods use safe calls.
     */
    private var adView: AdView? = null

    private fun closeQuiz() {
        finish()
    }

    /**
     * Only the library_id value 4 is handled; it loads the quizzes and resumes from the index
     * stored in Prefs.
     */
    private fun loadQuestions() {
        val bundle = intent.extras
        when (bundle?.getInt("library_id")!!) {
            4 -> {
                questions = loadCountryQuizzes(this)
                currentIndex = Prefs.getQuizIndex(this)
            }
        }
    }

    /**
     * Builds a banner in the ad container; any failure just hides the banner instead of breaking
     * the quiz screen.
     */
    private fun setupAds() {
        try {
            val container: ViewGroup = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            // Shown optimistically; the listener hides it again if loading fails.
            adView!!.visibility = View.VISIBLE
            container.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, which needs a size to request a banner.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.let { it.visibility = View.GONE }
        } catch (ex: java.lang.Exception) {
            adView?.let { it.visibility = View.GONE }
        }
    }

    /**
     * With 10 questions and index 8, the index becomes 9, is saved and shown; at index 9 the quiz
     * is finished instead.
     */
    private fun showNextQuestion() {
        if (currentIndex < questions!!.size - 1) {
            currentIndex++
            Prefs.setQuizIndex(this, currentIndex)
            showQuestion()
        } else {
            showCompletion()
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layout from shifting; reset makes the buttons visible
     * again.
     */
    private fun showCompletion() {
        finished = true
        txtQuestion.text = "GOOD JOB!\nYou've completed all quizzes."
        btnNext.text = "BACK"
        btnAnswer1.visibility = View.INVISIBLE
        btnAnswer2.visibility = View.INVISIBLE
        btnAnswer3.visibility = View.INVISIBLE
        btnAnswer4.visibility = View.INVISIBLE
    }

    /**
     * The guard catches a saved index at or past the end of the list and shows completion instead.
     */
    private fun showQuestion() {
        if (currentIndex >= questions!!.size) {
            showCompletion()
            return
        }
        // Clearing answered re-enables grading and cancels any pending Next reveal from the
        // previous question.
        answered = false
        btnNext.visibility = View.INVISIBLE
        txtQuestion.text = questions!![currentIndex].question

        val teal = "#076C7A"
        val tealText = "#5BF1ED"
        btnAnswer1.setBackgroundColor(Color.parseColor(teal))
        btnAnswer2.setBackgroundColor(Color.parseColor(teal))
        btnAnswer3.setBackgroundColor(Color.parseColor(teal))
        btnAnswer4.setBackgroundColor(Color.parseColor(teal))
        btnAnswer1.setTextColor(Color.parseColor(tealText))
        btnAnswer2.setTextColor(Color.parseColor(tealText))
        btnAnswer3.setTextColor(Color.parseColor(tealText))
        btnAnswer4.setTextColor(Color.parseColor(tealText))

        // Each quiz must supply at least four answers, one per button.
        val answers = questions!![currentIndex].answers
        btnAnswer1.text = answers[0]
        btnAnswer2.text = answers[1]
        btnAnswer3.text = answers[2]
        btnAnswer4.text = answers[3]
    }

    /**
     * A wrong tap leaves answered false, so the player may keep trying; wrongly marked buttons
     * keep their color until the next showQuestion.
     */
    private fun checkAnswer(button: Button) {
        if (answered) return

        val selected = button.text.toString()
        val correct = questions!![currentIndex].correctAnswer

        // Comparison ignores case, so button text and correctAnswer may differ only in letter
        // case.
        if (selected.equals(correct, ignoreCase = true)) {
            answered = true
            // The answered guard means each question adds at most one point.
            Prefs.addScore(this, 1)

            button.setBackgroundColor(Color.parseColor("#25A72E"))
            button.setTextColor(Color.WHITE)

            val currentText = txtQuestion.text.toString()
            // Every "..." in the question is replaced by the chosen text, filling the blank in
            // place.
            val updatedText = currentText.replace("...", selected)
            txtQuestion.text = updatedText

            val konfettiView = findViewById<KonfettiView>(R.id.viewKonfetti1)
            showConfettiShortRain(konfettiView)

            // Next appears 2000 ms after the correct tap, then bounces in over 1000 ms, unless a
            // reset has brought an unanswered question meanwhile.
            Handler().postDelayed({
                if (!answered) return@postDelayed
                btnNext.visibility = View.VISIBLE

                YoYo.with(Techniques.BounceInUp)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .duration(1000)
                    .playOn(findViewById<View>(R.id.btnNext))
            }, 2000)

        } else {
            button.setBackgroundColor(Color.parseColor("#E0433D"))
            button.setTextColor(Color.WHITE)
        }
    }

    /**
     * Back closes the screen immediately, with no confirmation.
     */
    override fun onBackPressed() {
        closeQuiz()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4 -> checkAnswer(v as Button)
            R.id.btnNext -> {
                // After completion the same button reads BACK and closes the screen.
                if (!finished) showNextQuestion() else finish()
            }
            R.id.btnReset -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Quiz")
                builder.setMessage("Do you want to reset the game?")
                // One listener serves both dialog buttons; only the positive case acts, so NO just
                // dismisses.
                val dialogClickListner = DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        // positive button: restart from the first question
                        DialogInterface.BUTTON_POSITIVE -> {
                            currentIndex = 0
                            Prefs.setQuizIndex(this, 0)
                            // Undoes showCompletion before showQuestion runs, so the restart looks
                            // like a fresh quiz.
                            finished = false
                            btnNext.text = "NEXT"
                            for (b in listOf(btnAnswer1, btnAnswer2, btnAnswer3, btnAnswer4)) b.visibility = View.VISIBLE
                            showQuestion()
                        }
                    }
                }
                builder.setPositiveButton("YES", dialogClickListner)
                builder.setNegativeButton("NO", dialogClickListner)
                val dialog = builder.create()
                dialog.show()
            }
            R.id.backbutton, R.id.relBack -> closeQuiz()
        }
    }

    /**
     * Views must be bound before loadQuestions and showQuestion, which use the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_fillblank_quiz)

        val titleTextView = findViewById<TextView>(R.id.form_title)
        titleTextView.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        var bundle = intent.extras
        // The screen title comes from the launching intent's "title" extra.
        titleTextView.text = bundle!!.getString("title")

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        txtQuestion = findViewById(R.id.txtQuestion)
        btnAnswer1 = findViewById(R.id.btnAnswer1)
        btnAnswer2 = findViewById(R.id.btnAnswer2)
        btnAnswer3 = findViewById(R.id.btnAnswer3)
        btnAnswer4 = findViewById(R.id.btnAnswer4)
        btnNext = findViewById(R.id.btnNext)

        val bodyFont = FontLoader.load("fonts/Dosis-Regular.ttf", this)
        val boldFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        txtQuestion.typeface = bodyFont
        btnAnswer1.typeface = bodyFont
        btnAnswer2.typeface = bodyFont
        btnAnswer3.typeface = bodyFont
        btnAnswer4.typeface = bodyFont
        btnNext.typeface = boldFont
        val btnReset = findViewById<Button>(R.id.btnReset)
        btnReset.typeface = bodyFont

        btnAnswer1.setOnClickListener(this)
        btnAnswer2.setOnClickListener(this)
        btnAnswer3.setOnClickListener(this)
        btnAnswer4.setOnClickListener(this)
        btnNext.setOnClickListener(this)
        btnReset.setOnClickListener(this)

        loadQuestions()
        showQuestion()

        // Ads are set up only when Prefs reports the value 0 for removed ads.
        if (Prefs.getAdsRemoved(this) == 0)
            setupAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner with the activity; a no-op when ads were never created.
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Pauses banner activity while the screen is not in the foreground.
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Any exception from resuming the banner is ignored so resuming the screen continues.
            adView?.resume()
        } catch (e: Exception) { }
    }
}
