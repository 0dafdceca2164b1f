package com.ixtebex.italianforkid.funnyui

import android.graphics.Typeface
import android.widget.TextView
import app.vocab.randomInRange
import com.ixtebex.italianforkid.R

/**
 * Calculating game; MathsForm opens it with level 1. Each question is a small sum ("3 + 4 = ?",
 * each number from 1 to 5 times the level) with four answers to pick from.
 */
class MathsCalculatingForm : MathsQuestionForm(R.layout.form_maths_calculating) {
    private lateinit var questionText: TextView

    override fun initViews(bold: Typeface) {
        questionText = findViewById(R.id.txtQuestion)
        questionText.typeface = bold
    }

    override fun showQuestion(): List<Int> {
        val a = randomInRange(1, 5 * level)
        val b = randomInRange(1, 5 * level)
        answer = a + b
        questionText.text = "$a + $b = ?"
        messageText.text = ""

        // The sum and three other sums of the same range, in random order.
        return (2..10 * level).filter { it != answer }.shuffled().take(3).plus(answer).shuffled()
    }

    override fun showSolved() {
        questionText.text = questionText.text.toString().replace("?", answer.toString())
    }
}
