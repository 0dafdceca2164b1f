/*
 * Runs a picture-matrix quiz screen. loadQuestions turns pipe-separated lines from an asset file
 * into a shuffled list of QuizItem rows. showNextQuestion shows four grid pictures and may swap
 * one cell (kind 3 or 4) for a question box that accepts drops, with the hidden picture among the
 * tiles below. Dragging a tile onto the box makes DragListener set answered and call checkAnswer,
 * which calls showResult to score, play a sound and bounce in the result pane. The answered flag
 * blocks further drags until Continue slides the pane out and NextQuestionRunnable loads the next
 * row.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.ClipData
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.bumptech.glide.request.RequestOptions

import org.apmem.tools.layouts.FlowLayout

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.QuizItem
import app.vocab.RequestManagers
import app.vocab.accumulateHours
import app.vocab.dpToPx
import app.vocab.getCounter
import app.vocab.getExitLeftAnimation
import app.vocab.loadResourceImageButton
import app.vocab.playAudioAsync
import app.vocab.setCounter

import com.ixtebex.italianforkid.R

class MatrixGameForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Filled by loadQuestions and read through currentIndex by showNextQuestion and checkAnswer.
     */
    private lateinit var data: ArrayList<QuizItem>
    /**
     * Starts at -1 so the first showNextQuestion call moves it to 0.
     */
    private var currentIndex: Int = -1
    private lateinit var btnPic1: ImageButton
    private lateinit var btnPic2: ImageButton
    private lateinit var btnPic3: ImageButton
    private lateinit var btnPic4: ImageButton

    private lateinit var imagesContainer: FlowLayout
    /**
     * Set true on the first drop and checked by both listeners, so only one drop counts per
     * question; showNextQuestion clears it.
     */
    private var answered: Boolean = false
    /**
     * Internal so ShowInfoRunnable can make the pane visible.
     */
    internal lateinit var relInfo: RelativeLayout
    private lateinit var txtInfo: TextView
    private lateinit var txtReward: TextView

    private lateinit var txtScore: TextView
    /**
     * Tile being dragged; ACTION_DRAG_ENDED shows it again if the drop was not accepted, then
     * clears it.
     */
    private var dragSource: ImageButton? = null
    /**
     * Replaced with a new player for each result sound.
     */
    private lateinit var player: MediaPlayer
    private lateinit var btnContinue: Button

    /**
     * The tag holds the picture path: TouchListener copies it into the drag ClipData, and
     * DragListener reads it back on drop to show and check the chosen picture. The tile is 80dp
     * square, and the image is requested at 120 by 120.
     */
    private fun addChoiceButton(pic: String) {
        val answerObj = ImageButton(this)
        answerObj.tag = pic
        loadPicture(answerObj, pic, 120, 120)
        answerObj.scaleType = ImageView.ScaleType.FIT_XY
        answerObj.setPadding(0, 0, 0, 0)
        answerObj.setBackgroundColor(Color.TRANSPARENT)
        val size = dpToPx(80f, this)
        val params = FlowLayout.LayoutParams(size, size)
        params.setMargins(10, 10, 0, 0)
        answerObj.layoutParams = params

        answerObj.setOnTouchListener(TouchListener())
        imagesContainer.addView(answerObj)

    }

    /**
     * pic is a path under assets/images without its extension, such as "vocab/cat", to which
     * ".png" is added. The loading drawable serves as both placeholder and error image, override
     * sets the decode size, and any exception thrown here is discarded.
     */
    private fun loadPicture(button: ImageButton, pic: String, width: Int, height: Int) {
        try {
            val requestManager = RequestManagers.getManagerFromFragment(this)
            val assetUrl = "file:///android_asset/images/$pic.png"
            val requestBuilder = requestManager.load(Uri.parse(assetUrl))

            requestBuilder.apply(
                RequestOptions()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading)
                    .override(width, height)
            ).into(button)
        } catch (ex: java.lang.Exception) {
        }
    }

    private fun doNothing() {

    }

    /**
     * Each line that is not blank and does not start with "//" needs at least seven "|" fields:
     * four grid cells, then three other choice pictures. A field ending in "@" is looked up under
     * vocab/, any other under matrixgame/. A "*" on field three or four marks that cell as the one
     * to guess and is stripped before the "@" check, so it must come last, as in "cat@*". Fields
     * beyond the seventh are ignored.
     */
    private fun loadQuestions() {
        data = ArrayList()
        this.assets.open("files/matrix_game.txt").bufferedReader().use { it.readLines() }.forEach {
            if (it.isNotEmpty() && !it.trim().startsWith("//")) {
                val words = it.trim().split("|")
                var i = 0
                var kind = 0
                var word = words[i]
                if (word.endsWith("@", true)) {
                    word = word.substring(0, word.length - 1)
                    word = "vocab/$word"
                } else {
                    word = "matrixgame/$word"
                }
                val q1 = word

                i++
                word = words[i]
                if (word.endsWith("@", true)) {
                    word = word.substring(0, word.length - 1)
                    word = "vocab/$word"
                } else {
                    word = "matrixgame/$word"
                }
                val q2 = word

                i++
                word = words[i]
                // Example: "a@|b|c*|d|e|f|g" gives pic1 "vocab/a", pic2 "matrixgame/b", pic3
                // "matrixgame/c" and kind 3. If both field three and field four are starred, kind
                // ends as 4.
                if (word.endsWith("*", true)) {
                    word = word.substring(0, word.length - 1)
                    kind = 3
                }

                if (word.endsWith("@", true)) {
                    word = word.substring(0, word.length - 1)
                    word = "vocab/$word"
                } else {
                    word = "matrixgame/$word"
                }
                val q3 = word

                i++
                word = words[i]
                if (word.endsWith("*", true)) {
                    word = word.substring(0, word.length - 1)
                    kind = 4
                }

                if (word.endsWith("@", true)) {
                    word = word.substring(0, word.length - 1)
                    word = "vocab/$word"
                } else {
                    word = "matrixgame/$word"
                }
                val q4 = word

                i++
                word = words[i]
                if (word.endsWith("@", true)) {
                    word = word.substring(0, word.length - 1)
                    word = "vocab/$word"
                } else {
                    word = "matrixgame/$word"
                }
                val a1 = word

                i++
                word = words[i]
                if (word.endsWith("@", true)) {
                    word = word.substring(0, word.length - 1)
                    word = "vocab/$word"
                } else {
                    word = "matrixgame/$word"
                }
                val a2 = word

                i++
                word = words[i]
                if (word.endsWith("@", true)) {
                    word = word.substring(0, word.length - 1)
                    word = "vocab/$word"
                } else {
                    word = "matrixgame/$word"
                }
                val a3 = word

                data.add(QuizItem(q1, q2, q3, q4, a1, a2, a3, kind))
            }
        }
        // Question order is random on each launch of the screen.
        data.shuffle()
    }

    /**
     * After the last row the index wraps to 0: with 5 rows, index 4 goes back to 0. The answer
     * pane and Continue are hidden again until the next drop.
     */
    internal fun showNextQuestion() {
        if (currentIndex < data.size - 1) {
            currentIndex++
        } else {
            currentIndex = 0
        }

        answered = false
        relInfo.visibility = View.INVISIBLE
        btnContinue.visibility = View.INVISIBLE
        val item = data[currentIndex]
        loadPicture(btnPic1, item.pic1, 150, 150)
        loadPicture(btnPic2, item.pic2, 150, 150)

        val choices: ArrayList<String> = ArrayList()
        // For kind 3 the third cell shows the question box, and its real picture joins the choices
        // as the answer.
        if (item.kind == 3) {
            loadPicture(btnPic4, item.pic4, 150, 150)
            loadResourceImageButton(applicationContext, btnPic3, R.drawable.questionbox, 100, 100)
            choices.add(item.pic3)
            // The buttons are reused between questions, so the other cell's listener is cleared to
            // leave exactly one drop target.
            btnPic3.setOnDragListener(DragListener())
            btnPic4.setOnDragListener(null)

        } else if (item.kind == 4) {
            loadPicture(btnPic3, item.pic3, 150, 150)
            loadResourceImageButton(applicationContext, btnPic4, R.drawable.questionbox, 100, 100)
            choices.add(item.pic4)
            btnPic4.setOnDragListener(DragListener())
            btnPic3.setOnDragListener(null)
        } else {
            loadPicture(btnPic3, item.pic3, 150, 150)
            loadPicture(btnPic4, item.pic4, 150, 150)
            btnPic3.setOnDragListener(null)
            btnPic4.setOnDragListener(null)
        }

        // The answer and three other pictures are shuffled so the answer tile moves. With kind 0
        // both cells show their pictures: three tiles and no drop target.
        choices.add(item.choice1)
        choices.add(item.choice2)
        choices.add(item.choice3)
        choices.shuffle()
        // Removes the previous question's tiles before the new ones are added.
        imagesContainer.removeAllViews()
        for (choice: String in choices) {
            addChoiceButton(choice)
        }


    }

    /**
     * A right answer adds 2 to both the stored score and the counter, calls accumulateHours and
     * refreshes the score label; a wrong one gives nothing. Either way a sound plays and the pane
     * bounces in. Any exception is discarded.
     */
    private fun showResult(correct: Boolean) {
        try {
            if (correct) {
                relInfo.setBackgroundResource(R.drawable.success_pane)
                txtInfo.text = "CORRECT"
                txtReward.text = "+2"
                Prefs.addScore(this, 2)
                setCounter(getCounter() + 2)
                accumulateHours(this)
                updateScore()
                player = MediaPlayer.create(applicationContext, R.raw.correct)
            } else {
                relInfo.setBackgroundResource(R.drawable.wrong_pane)
                txtInfo.text = "WRONG"
                txtReward.text = "+0"
                player = MediaPlayer.create(applicationContext, R.raw.wrong)
            }
            playAudioAsync(player)

            val bouncer = YoYo.with(Techniques.BounceInLeft)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // The pane was made INVISIBLE in showNextQuestion; it is shown as the
                        // bounce begins so it slides in rather than appearing at rest.
                        Handler().post(ShowInfoRunnable(this@MatrixGameForm))
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
            bouncer.playOn(relInfo)
        } catch (ex: Exception) { }
    }

    private fun updateScore() {
        // Shows the total score kept in Prefs, not just this session's points.
        txtScore.text = Prefs.getScore(this).toString()
    }

    /**
     * Views must be bound before updateScore, and loadQuestions must fill data before
     * showNextQuestion indexes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_matrix_game)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        btnPic1 = findViewById(R.id.btnPic1)
        btnPic2 = findViewById(R.id.btnPic2)
        btnPic3 = findViewById(R.id.btnPic3)
        btnPic4 = findViewById(R.id.btnPic4)

        imagesContainer = findViewById(R.id.flowImages)
        relInfo = findViewById(R.id.relInfo)
        txtInfo = findViewById(R.id.txtInfo)
        txtReward = findViewById(R.id.txtReward)
        txtReward.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<View>(R.id.btnContinue).setOnClickListener(this)
        btnContinue = findViewById(R.id.btnContinue)
        btnContinue.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        txtScore = findViewById(R.id.score)
        txtScore.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val txtGuide = findViewById<TextView>(R.id.txtGuide)
        txtGuide.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val txtCorrect = findViewById<TextView>(R.id.txtInfo)
        txtCorrect.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        updateScore()
        loadQuestions()
        doNothing()
        showNextQuestion()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private inner class TouchListener : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                if (!answered) {
                    dragSource = view as? ImageButton
                    val clipData: ClipData = ClipData.newPlainText(
                        "image_name", view.tag.toString()
                    )
                    val shadowBuilder = View.DragShadowBuilder(view)
                    // startDragAndDrop is used on O and newer and startDrag otherwise, with the
                    // same clip, shadow and local-state arguments.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        view.startDragAndDrop(clipData, shadowBuilder, view, 0)
                    } else {
                        view.startDrag(clipData, shadowBuilder, view, 0)
                    }
                    view.visibility = View.INVISIBLE
                    return true
                }
            }
            return false
        }
    }

    inner class DragListener : View.OnDragListener {
        /**
         * Returning true for every event keeps this box receiving the drag through to ACTION_DROP;
         * once answered, events are consumed without effect.
         */
        override fun onDrag(v: View, event: DragEvent): Boolean {
            if (answered)
                return true
            when (event.action) {
                DragEvent.ACTION_DROP -> {
                    // The clip text is the tile's tag, so the box now shows the dropped picture,
                    // and that same path is checked.
                    val data = event.clipData.getItemAt(0).text.toString()
                    loadPicture(v as ImageButton, data, 150, 150)
                    answered = true
                    checkAnswer(data)
                    btnContinue.visibility = View.VISIBLE

                }

                // Switches the box image between highlighted and plain as the drag enters or
                // leaves it.
                DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_EXITED -> {
                    val pic = if (event.action == DragEvent.ACTION_DRAG_ENTERED)
                        R.drawable.questionboxentered
                    else
                        R.drawable.questionbox
                    loadResourceImageButton(applicationContext, v as ImageButton, pic, 100, 100)
                }


                DragEvent.ACTION_DRAG_ENDED -> {
                    // The result is true only when a drop returned true, which happens on the box;
                    // a tile dropped anywhere else reappears in the list.
                    if (event.result) {
                        dragSource?.visibility = View.INVISIBLE
                    } else {
                        dragSource?.visibility = View.VISIBLE
                    }
                    dragSource = null
                }
            }
            return true
        }
    }

    /**
     * Kind 3 is checked against pic3, and every other kind against pic4. Case is ignored: with
     * kind 4, pic4 "vocab/dog" and a dropped "vocab/Dog", the answer counts as right. Exceptions
     * are discarded.
     */
    private fun checkAnswer(item: String) {
        try {
            val question = data[currentIndex]
            val correctAnswer: String = if (question.kind == 3) question.pic3 else question.pic4
            if (correctAnswer.equals(item, ignoreCase = true)) {
                showResult(true)
            } else {
                showResult(false)
            }
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Continue slides the result pane out over 300 ms; only when that ends is NextQuestionRunnable
     * posted, so the next question does not appear under a moving pane.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> finish()
            R.id.btnContinue -> {
                val bouncer = YoYo.with(getExitLeftAnimation())
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(300)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {

                        }

                        override fun onAnimationEnd(animation: Animator) {
                            Handler().post(NextQuestionRunnable(this@MatrixGameForm))
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                bouncer.playOn(relInfo)
            }

            else -> {}
        }
    }
}
