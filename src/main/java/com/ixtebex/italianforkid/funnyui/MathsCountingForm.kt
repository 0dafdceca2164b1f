package com.ixtebex.italianforkid.funnyui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.dpToPixels
import app.vocab.loadVocabImageView
import app.vocab.randomInRange
import com.ixtebex.italianforkid.R
import org.apmem.tools.layouts.FlowLayout

/**
 * Counting game of one level (1 to 3); MathsForm opens it with that level. The child counts the
 * pictured things and taps the number: up to 5 things on level 1, 10 on level 2, 20 on level 3.
 * A right answer scores a point; a wrong one turns red and the child tries again.
 */
class MathsCountingForm : AppCompatActivity(), View.OnClickListener {
    private var level = 1
    private var answer = 0
    private var answered = false
    private lateinit var answerButtons: List<Button>
    private lateinit var messageText: TextView

    private val pictures = arrayOf("apple", "banana", "cat", "dog", "duck", "ball", "car", "fish", "orange", "strawberry")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_maths_counting)
        level = intent.getIntExtra("level", 1)

        val bold = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.form_title).typeface = bold
        findViewById<TextView>(R.id.form_title).text = "COUNTING - Level $level"
        findViewById<TextView>(R.id.score).typeface = bold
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

    private fun maxCount(): Int = when (level) {
        1 -> 5
        2 -> 10
        else -> 20
    }

    private fun nextQuestion() {
        answered = false
        answer = randomInRange(1, maxCount())
        findViewById<View>(R.id.btnNext).visibility = View.INVISIBLE
        messageText.text = "How many can you count?"

        val picture = pictures[randomInRange(0, pictures.size - 1)]
        val flow = findViewById<FlowLayout>(R.id.flowPictures)
        flow.removeAllViews()
        val size = dpToPixels(this, 48)
        for (i in 0 until answer) {
            val image = ImageView(this)
            image.contentDescription = picture
            flow.addView(image, ViewGroup.LayoutParams(size, size))
            loadVocabImageView(this, image, picture)
        }

        // The right number and three other numbers of the level's range, in random order.
        val options = (1..maxCount()).filter { it != answer }.shuffled().take(3).plus(answer).shuffled()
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
