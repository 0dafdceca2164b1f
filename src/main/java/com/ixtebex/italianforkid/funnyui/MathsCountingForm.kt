package com.ixtebex.italianforkid.funnyui

import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView
import app.vocab.dpToPixels
import app.vocab.loadVocabImageView
import app.vocab.randomInRange
import com.ixtebex.italianforkid.R
import org.apmem.tools.layouts.FlowLayout

/**
 * Counting game of one level (1 to 3); MathsForm opens it with that level. The child counts the
 * pictured things and taps the number: up to 5 things on level 1, 10 on level 2, 20 on level 3.
 */
class MathsCountingForm : MathsQuestionForm(R.layout.form_maths_counting) {
    private val pictures = arrayOf("apple", "banana", "cat", "dog", "duck", "ball", "car", "fish", "orange", "strawberry")

    override fun initViews(bold: Typeface) {
        findViewById<TextView>(R.id.form_title).text = "COUNTING - Level $level"
    }

    private fun maxCount(): Int = when (level) {
        1 -> 5
        2 -> 10
        else -> 20
    }

    override fun showQuestion(): List<Int> {
        answer = randomInRange(1, maxCount())
        messageText.text = "How many can you count?"

        val picture = pictures[randomInRange(0, pictures.size - 1)]
        val flow = findViewById<FlowLayout>(R.id.flowPictures)
        flow.removeAllViews()
        val size = dpToPixels(this, 48)
        val gap = dpToPixels(this, 4)
        for (i in 0 until answer) {
            val image = ImageView(this)
            image.contentDescription = picture
            // A margin on every side, so pictures of one colour stay apart and can be counted.
            flow.addView(image, FlowLayout.LayoutParams(size, size).apply { setMargins(gap, gap, gap, gap) })
            loadVocabImageView(this, image, picture)
        }

        // The right number and three other numbers of the level's range, in random order.
        return (1..maxCount()).filter { it != answer }.shuffled().take(3).plus(answer).shuffled()
    }
}
