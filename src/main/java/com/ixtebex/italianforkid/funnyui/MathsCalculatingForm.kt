package com.ixtebex.italianforkid.funnyui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.randomInRange
import com.ixtebex.italianforkid.R

/**
 * Calculating game; MathsForm opens it with level 1. Each question is a small sum ("3 + 4 = ?",
 * each number from 1 to 5 times the level) with four answers to pick from. A right answer scores a
 * point; a wrong one turns red and the child tries again.
 */
class MathsCalculatingForm : AppCompatActivity(), View.OnClickListener {
    private var level = 1
    private var answer = 0
    private var answered = false
    private lateinit var answerButtons: List<Button>
    private lateinit var questionText: TextView
    private lateinit var messageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_maths_calculating)
        level = intent.getIntExtra("level", 1)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.form_title).typeface = bold
        findViewById<TextView>(R.id.score).typeface = bold
        questionText = findViewById(R.id.txtQuestion)
        questionText.typeface = bold
        messageText = findViewById(R.id.txtMessage)
        messageText.typeface = bold
        answerButtons = listOf(findViewById(R.id.btnAnswer1), findViewById(R.id.btnAnswer2),
            findViewById(R.id.btnAnswer3), findViewById(R.id.btnAnswer4))
        answerButtons.forEach { it.typeface = bold; it.setOnClickListener(this) }
        findViewById<View>(R.id.btnNext).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)

        updateScore()
        nextQuestion()
    }

    private fun nextQuestion() {
        answered = false
        val a = randomInRange(1, 5 * level)
        val b = randomInRange(1, 5 * level)
        answer = a + b
        questionText.text = "$a + $b = ?"
        messageText.text = ""
        findViewById<View>(R.id.btnNext).visibility = View.INVISIBLE

        // The sum and three other sums of the same range, in random order.
        val options = (2..10 * level).filter { it != answer }.shuffled().take(3).plus(answer).shuffled()
        answerButtons.forEachIndexed { i, button ->
            button.text = options[i].toString()
            button.setBackgroundColor(Color.parseColor("#076C7A"))
            button.setTextColor(Color.WHITE)
        }
    }

    private fun checkAnswer(button: Button) {
        if (answered) return
        if (button.text.toString() == answer.toString()) {
            answered = true
            Prefs.addScore(this, 1)
            updateScore()
            button.setBackgroundColor(Color.parseColor("#25A72E"))
            questionText.text = questionText.text.toString().replace("?", answer.toString())
            messageText.text = "CORRECT!"
            playSound(R.raw.correct)
            findViewById<View>(R.id.btnNext).visibility = View.VISIBLE
        } else {
            button.setBackgroundColor(Color.parseColor("#E0433D"))
            messageText.text = "WRONG - TRY AGAIN"
            playSound(R.raw.no)
        }
    }

    private fun playSound(id: Int) {
        try {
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
