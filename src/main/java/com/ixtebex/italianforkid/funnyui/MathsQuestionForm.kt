/*
 * Holds the shared flow of the maths games. onCreate finds the common views and answer buttons,
 * lets the subclass find its own views through initViews, and then calls nextQuestion.
 * nextQuestion asks the subclass's showQuestion for the options, writes them onto the four buttons
 * and resets their colours. checkAnswer compares a tapped button's text with answer. Only a right
 * answer sets answered, which blocks further taps until Next is pressed.
 */
package com.ixtebex.italianforkid.funnyui

import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import com.ixtebex.italianforkid.R

/**
 * The answer board MathsCountingForm and MathsCalculatingForm share: a question of the "level"
 * extra with four answers to pick from. A right answer scores a point; a wrong one turns red and
 * the child tries again.
 */
abstract class MathsQuestionForm(private val layoutId: Int) : AppCompatActivity(), View.OnClickListener {
    /**
     * Read from the "level" extra in onCreate and 1 when that extra is missing; subclasses use it
     * to size their questions.
     */
    protected var level = 1
    protected var answer = 0
    private var answered = false
    private lateinit var answerButtons: List<Button>
    protected lateinit var messageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        level = intent.getIntExtra("level", 1)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.form_title).typeface = bold
        findViewById<TextView>(R.id.score).typeface = bold
        messageText = findViewById(R.id.txtMessage)
        messageText.typeface = bold
        answerButtons = listOf(findViewById(R.id.btnAnswer1), findViewById(R.id.btnAnswer2),
            findViewById(R.id.btnAnswer3), findViewById(R.id.btnAnswer4))
        answerButtons.forEach { it.typeface = bold; it.setOnClickListener(this) }
        findViewById<View>(R.id.btnNext).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)
        // This must run before nextQuestion, because showQuestion uses the views the subclass
        // finds here.
        initViews(bold)

        updateScore()
        nextQuestion()
    }

    /** Finds and styles the game's own views, before the first question. */
    protected abstract fun initViews(bold: Typeface)

    /** Sets [answer], shows the question and returns the four options in their order. */
    protected abstract fun showQuestion(): List<Int>

    /** Shows the question solved, after a right answer. */
    protected open fun showSolved() {}

    private fun nextQuestion() {
        answered = false
        findViewById<View>(R.id.btnNext).visibility = View.INVISIBLE
        val options = showQuestion()
        // showQuestion must return at least four options; the option at index i goes on the button
        // at index i.
        answerButtons.forEachIndexed { i, button ->
            button.text = options[i].toString()
            button.setBackgroundColor(Color.parseColor("#076C7A"))
            button.setTextColor(Color.WHITE)
        }
    }

    private fun checkAnswer(button: Button) {
        if (answered) return
        // The button text holds the option that nextQuestion wrote, so it is compared with answer
        // as a string.
        if (button.text.toString() == answer.toString()) {
            answered = true
            Prefs.addScore(this, 1)
            updateScore()
            button.setBackgroundColor(Color.parseColor("#25A72E"))
            showSolved()
            messageText.text = "CORRECT!"
            playSound(R.raw.correct)
            findViewById<View>(R.id.btnNext).visibility = View.VISIBLE
        } else {
            // The red colour stays until nextQuestion resets it, so the options already tried
            // remain marked.
            button.setBackgroundColor(Color.parseColor("#E0433D"))
            messageText.text = "WRONG - TRY AGAIN"
            playSound(R.raw.no)
        }
    }

    private fun playSound(id: Int) {
        try {
            // The player frees itself once the sound ends; a null player or any exception only
            // leaves the sound out.
            MediaPlayer.create(this, id)?.apply { setOnCompletionListener { it.release() } }?.start()
        } catch (e: Exception) {
        }
    }

    private fun updateScore() {
        findViewById<TextView>(R.id.score).text = Prefs.getScore(this).toString()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4 -> checkAnswer(v as Button)
            R.id.btnNext -> nextQuestion()
            R.id.backbutton, R.id.relBack -> finish()
        }
    }
}
