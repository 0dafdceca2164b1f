/*
 * Runs a picture puzzle for vocabulary words: each word's image is cut into pieces by splitBitmap,
 * and the shuffled pieces appear as buttons in a flow layout. The child drags the pieces onto four
 * slot buttons. A touch move on a piece starts a drag that carries the piece's index as clip text.
 * DragListener on each empty slot shows that piece, stores its index in the slot's tag and calls
 * checkPuzzleComplete, which accepts only pieces 0, 1, 2 and 3 in slots one to four. Slot tags
 * hold -1 while empty, and currentIndex, imageParts and draggedButton are shared between the
 * listeners and the round methods. In course mode only the first word is played before the result
 * screen; in topic mode the words loop.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.ixtebex.italianforkid.R

import nl.dionsegijn.konfetti.KonfettiView

import org.apmem.tools.layouts.FlowLayout

import app.vocab.BitmapFrame
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.dpToPx
import app.vocab.getCounter
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageButton
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImage
import app.vocab.playAudioAsync
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.showKonfettiCelebration
import app.vocab.splitBitmap
import app.vocab.wordsForTopic

/**
 * Also acts as the click listener for the back, clear, continue, course-next and gift views, and
 * onClick tells them apart by view id.
 */
class PuzzleGameForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var pic1Button: ImageButton
    private lateinit var pic2Button: ImageButton
    private lateinit var pic3Button: ImageButton
    private lateinit var pic4Button: ImageButton
    private lateinit var continueButton: Button
    /**
     * Null until loadWordList runs; nextWord, loadPuzzleParts and showWordFeedback dereference it
     * with !!, so loadWordList must be called first.
     */
    private var wordItems: ArrayList<VocabWord>? = null
    private lateinit var imagesContainer: FlowLayout
    private lateinit var topic: String
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var scoreText: TextView
    /**
     * -1 means no word is shown yet; the first nextWord call moves it to 0.
     */
    private var currentIndex = -1
    /**
     * Reassigned by every loadPuzzleParts call; DragStarter refuses to drag a piece whose entry
     * has enabled set.
     */
    private lateinit var imageParts: ArrayList<BitmapFrame>
    private lateinit var picsLayout: RelativeLayout
    /**
     * Set when a drag starts and cleared by DRAG_ENDED; it lets the end event hide or restore the
     * piece that was dragged.
     */
    private var draggedButton: ImageButton? = null
    private lateinit var rewardText: TextView
    private lateinit var wordText: TextView
    private lateinit var infoLayout: RelativeLayout
    private lateinit var clearButton: Button
    private lateinit var infoText: TextView
    /**
     * Read from the intent; level 2 raises the course reward from 100 to 180 points and selects
     * which stored level progress showResult updates.
     */
    private var level: Int = 0
    private var courseId: Int = 0
    private lateinit var courseTitle: String
    /**
     * Stays false unless the intent carries called_from_course; it decides the word source, the
     * title and whether nextWord ends in the result screen.
     */
    private var fromCourse: Boolean = false
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var courseNextButton: Button


    /**
     * One instance is attached to each empty slot. It returns true for every event, including the
     * unhandled DRAG_STARTED, and that is what makes the slot receive the later enter, exit, drop
     * and end events.
     */
    inner class DragListener : View.OnDragListener {
        override fun onDrag(
            v: View,
            event: DragEvent
        ): Boolean { // Handles each of the expected events

            when (event.action) {
                DragEvent.ACTION_DROP -> {
                    // The clip text is the piece's tag written by DragStarter, so it parses back
                    // to the piece index; a non-numeric text would throw here.
                    val index = event.clipData.getItemAt(0).text.toString().toInt()
                    // findPartById returns null when no piece has this index, and the !! below
                    // then throws.
                    val part = findPartById(index)
                    val img = v as ImageButton
                    // The slot now shows the dropped piece and stops listening, so it keeps this
                    // piece until resetPuzzleBoard or nextWord gives it a listener again.
                    setButtonImage(img, part!!.bitmap)
                    imageParts[index].enabled = true
                    // Disable listener once filled
                    v.setOnDragListener(null)
                    v.tag = index // remember which part is in this slot
                    // Check if all slots are correct
                    checkPuzzleComplete()
                }

                // Swaps in a highlighted box while a piece hovers over the slot; the exit case
                // puts the plain box back.
                DragEvent.ACTION_DRAG_ENTERED -> {
                    // Shows the received View in a new color

                    loadResourceImageButton(applicationContext,v as ImageButton, R.drawable.questionboxentered,100,100)
                }

                // Every slot that is still listening receives this event. Whichever slot handles
                // it first acts on draggedButton and nulls it, and the rest find null and do
                // nothing. event.result is true only when a slot accepted the drop, so a piece
                // released elsewhere shows again.
                DragEvent.ACTION_DRAG_ENDED -> {

                    // Hides the dragged piece if it was dropped, otherwise shows it again
                    if (event.result) {
                        draggedButton?.visibility = View.INVISIBLE
                    }else{
                        draggedButton?.visibility = View.VISIBLE
                    }
                    draggedButton=null
                }

                DragEvent.ACTION_DRAG_EXITED -> {

                    // Returns the View to its original color
                    loadResourceImageButton(applicationContext,v as ImageButton, R.drawable.questionbox,100,100)
                }
            }
            return true
        }
    }


    /**
     * The tag holds the part's own index, which DragStarter sends as clip text and
     * resetPuzzleBoard reads back. The 80 dp size is converted to pixels, while the margins of 10
     * are passed to setMargins as raw pixels.
     */
    private fun addPartButton(bitmap: Bitmap, part: BitmapFrame) {
        val btn = ImageButton(this)
        btn.tag = part.index
        setButtonImage(btn, bitmap)
        btn.scaleType = ImageView.ScaleType.FIT_XY
        btn.setBackgroundResource(R.drawable.imagebutton_border)
        btn.setPadding(0, 0, 0, 0)

        val size = dpToPx(80f, this)

        val params = FlowLayout.LayoutParams(size, size)
        params.setMargins(10, 10, 0, 0)
        btn.layoutParams = params
        // Drags start from a touch move, not from a long press.
        btn.setOnTouchListener(DragStarter())
        imagesContainer.addView(btn)
    }

    /**
     * A drag starts only on ACTION_MOVE, and only for a piece whose imageParts entry is not
     * enabled. In every other case onTouch returns false, so the touch is not consumed.
     */
    private inner class DragStarter : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_MOVE) {
                if (!imageParts[view.tag.toString().toInt()].enabled) {
                    draggedButton = view as? ImageButton
                    // AVVIO DEL DRAG CON API 24 FEATURE
                    val clipData = ClipData.newPlainText("index", view.tag.toString())
                    val shadowBuilder = View.DragShadowBuilder(view)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The view is passed as local state, but the drop handler reads the index
                        // from the clip data.
                        view.startDragAndDrop(clipData, shadowBuilder, view, 0)
                    } else {
                        // Legacy fallback if needed
                        view.startDrag(clipData, shadowBuilder, view, 0)
                    }
                    return true
                }
            }
            return false
        }
    }

    /**
     * Used by the Clear button and by nextWord. It rebuilds the pieces of the current word in a
     * new shuffled order, puts the question box back in all four slots and clears the shown word.
     */
    private fun resetPuzzleBoard() {
        continueButton.visibility = View.INVISIBLE
        loadPuzzleParts()
// Clear puzzle slots
        loadResourceImageButton(this.applicationContext, pic1Button, R.drawable.questionbox,100,100)
        loadResourceImageButton(this.applicationContext,pic2Button, R.drawable.questionbox,100,100)
        loadResourceImageButton(this.applicationContext,pic3Button, R.drawable.questionbox,100,100)
        loadResourceImageButton(this.applicationContext,pic4Button, R.drawable.questionbox,100,100)
        // A slot with a tag of 0 or more was filled, and it lost its drag listener on the drop, so
        // it gets a new one; empty slots with -1 keep the listener they have. This parse needs
        // every tag to be non-null, and onCreate ensures that by setting -1 before the first
        // round.
        if(pic1Button.tag.toString().toInt()>=0)
            pic1Button.setOnDragListener(DragListener())
        if(pic2Button.tag.toString().toInt()>=0)
            pic2Button.setOnDragListener(DragListener())
        if(pic3Button.tag.toString().toInt()>=0)
            pic3Button.setOnDragListener(DragListener())
        if(pic4Button.tag.toString().toInt()>=0)
            pic4Button.setOnDragListener(DragListener())
        // The tags are reset to -1 only after the listener checks above, because those checks read
        // the old values.
        pic1Button.tag = -1
        pic2Button.tag = -1
        pic3Button.tag = -1
        pic4Button.tag = -1

        wordText.text = ""
// Re-enable pieces
        for (i in 0..<imagesContainer.childCount) {
            // Pieces hidden by earlier drops are shown again and marked not placed, so they can be
            // dragged again.
            val btn = imagesContainer.getChildAt(i)
            btn.visibility = View.VISIBLE
            imageParts[btn.tag.toString().toInt()].enabled = false
        }
    }

    /**
     * A null button is ignored, and any exception from setImageBitmap is swallowed.
     */
    private fun setButtonImage(btn: ImageButton?, bmp: Bitmap) {
        if (btn != null) {
            try {

                btn.setImageBitmap(bmp)

            } catch (e: Exception) {

            }
        }
    }

    /**
     * Linear search of the list by each part's index field, not by its list position; it returns
     * the first match.
     */
    private fun findPartById(index: Int): BitmapFrame? {
        for (p in imageParts.indices) {
            if (imageParts[p].index == index)
                return imageParts[p]
        }
        return null
    }

    /**
     * Takes the image of the word at currentIndex and splits it with splitBitmap using 2. The
     * parts are shuffled before the buttons are built, so the tray order is random. On any
     * failure, such as currentIndex outside the word list, it shows a toast and reveals the
     * Continue button.
     */
    private fun loadPuzzleParts() {
        try {
            val word = wordItems!![currentIndex]
            val bmp = loadVocabImage(this, word.imageName)
            imageParts = splitBitmap(bmp, 2)
            imageParts.shuffle()
            // Old piece buttons are removed first; otherwise pieces from the previous word would
            // stay in the tray.
            imagesContainer.removeAllViews()
            for (part in imageParts) {
                addPartButton(part.bitmap, part)
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error. Tap RESET to fix it.", Toast.LENGTH_LONG).show()
            continueButton.visibility = View.VISIBLE
        }

    }

    /**
     * Topic mode loads the words for the topic, and course mode loads them by course id. The list
     * is shuffled once here, so each start of the activity gets its own order.
     */
    private fun loadWordList() {
        wordItems = if (!fromCourse)
            wordsForTopic(this, topic)
        else
            loadCourseWords(this, courseId)
        wordItems?.shuffle()
    }

    /**
     * Walks the shuffled list. In course mode with two or more words, the call from onCreate moves
     * -1 to 0 and starts word 0. The next call, from Continue, moves to 1, adds 100 points (180 at
     * level 2) to the stored score and the counter, and shows the pass screen instead of a new
     * puzzle. With one course word, the else branch shows the result without that reward.
     */
    private fun nextWord() {
        if (currentIndex < wordItems!!.size - 1) {
            currentIndex++
            if(currentIndex>=1 && fromCourse){
                val step=if(level == 2) 180 else 100
                Prefs.addScore(this,step)
                setCounter(getCounter()+step)
                accumulateHours(this)
                showResult(true)
                return
            }

        } else {
            if (fromCourse) {
                showResult(true)
                return
            }
            // Topic mode wraps back to the first word. With an empty list this still sets 0, and
            // loadPuzzleParts then lands in its toast.
            currentIndex = 0

        }
        // Hides the previous word's feedback pane and shows Clear again for the new round.
        infoLayout.visibility =View.INVISIBLE
        continueButton.visibility = View.INVISIBLE
        clearButton.visibility = View.VISIBLE
        resetPuzzleBoard()
        // All four slots get a fresh listener here, replacing any that resetPuzzleBoard left on
        // them.
        pic1Button.setOnDragListener(DragListener())
        pic2Button.setOnDragListener(DragListener())
        pic3Button.setOnDragListener(DragListener())
        pic4Button.setOnDragListener(DragListener())
        loadPuzzleParts()
    }

    /**
     * Must run before nextWord, because nextWord may call showResult, which uses
     * courseResultLayout and courseNextButton; the result pane starts hidden.
     */
    private fun setupCourseResultViews() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        courseResultLayout.visibility = View.INVISIBLE

        val tvLarge: TextView = findViewById(R.id.textLargeMsg)
        tvLarge.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        val tvSmall: TextView = findViewById(R.id.textSmallMsg)
        tvSmall.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        val tvGifts: TextView = findViewById(R.id.textGifts)
        tvGifts.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

        courseNextButton = findViewById(R.id.btnCourseNext)
        courseNextButton.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        courseNextButton.setOnClickListener(this)
        loadResourceImageButton(this,findViewById(R.id.btnGifts),R.drawable.giftbox,100,100)
        findViewById<ImageButton>(R.id.btnGifts).setOnClickListener(this)
    }


    /**
     * On a pass it also adds one gift, moves the stored level progress forward only when courseId
     * is past it, and resets that level's attempt count.
     */
    private fun showResult(pass: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE

        val imgView: ImageView = findViewById(R.id.imgCourseResult)
        if (pass) {
            loadResourceImageView(this,findViewById(R.id.imgCourseResult),R.drawable.wincup,200,200)
            courseNextButton.visibility = View.INVISIBLE
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_green)
            courseNextButton.setText("CONTINUE")
            // The next button stays hidden for 3000 ms and becomes visible as its bounce-in
            // starts.
            Handler().postDelayed({
                YoYo.with(Techniques.BounceInDown)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .onStart { courseNextButton.visibility = View.VISIBLE }
                    .playOn(courseNextButton)
            },3000)
            val large: TextView = findViewById(R.id.textLargeMsg)
            large.setText("AWESOME")
            var tv: TextView = findViewById(R.id.textSmallMsg)
            // course_title is read from the intent again, so the extras must still contain it
            // here.
            tv.setText("You've completed the lesson '" + intent.extras!!.getString("course_title")!! + "'")
            large.setTextColor(Color.rgb(46, 198, 70))
            findViewById<TextView>(R.id.textGifts).setText("+1")
            Prefs.addGifts(this,1)
            // For example, if the stored level 1 progress is 3 and courseId is 5, the progress
            // becomes 5 and the attempts become 0; if courseId is 2, both stay unchanged.
            if (level==1){
                if(courseId>Prefs.getLevelOneProgress(this)) {
                    Prefs.setLevelOneProgress(this, courseId)
                    Prefs.setLevel1Attempts(this, 0)
                }
            }else if(level==2)
                if(courseId>Prefs.getLevelTwoProgress(this)) {
                    Prefs.setLevelTwoProgress(this, courseId)
                    Prefs.setLevel2Attempts(this, 0)
                }
            // A new MediaPlayer is created on each call and replaces the value held in the field.
            mediaPlayer = MediaPlayer.create(this, R.raw.clapping)
            playAudioAsync(mediaPlayer)
            continueButton.visibility = View.INVISIBLE
            val kv = findViewById<KonfettiView>(R.id.viewKonfetti)
            showConfettiRain(kv)
        } else {
            loadResourceImageView(this,findViewById(R.id.imgCourseResult),R.drawable.wrongface2,200,200)
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_red)
            courseNextButton.setText("Try again")
            val large: TextView = findViewById(R.id.textLargeMsg)
            large.setText("FAIL")
            val tvSmall: TextView = findViewById(R.id.textSmallMsg)
            tvSmall.setText("You have to pass all words")
            large.setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, R.raw.fail)
            playAudioAsync(mediaPlayer)
        }

        // The result image bounces in for 700 ms in both cases.
        YoYo.with(Techniques.BounceIn)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(imgView)
    }

    /**
     * Called with true from checkPuzzleComplete. A correct answer shows the word, adds 3 to the
     * stored score and the counter, refreshes the score text and plays a sound; any exception in
     * this method is swallowed.
     */
    private fun showWordFeedback(result: Boolean) {
        try{
            clearButton.visibility = View.INVISIBLE

            if (result) {
                wordText.text = wordItems!![currentIndex].word
                infoLayout.setBackgroundResource(R.drawable.success_pane)
                infoText.text = "CORRECT"

                rewardText.text = "+3"
                Prefs.addScore(this, 3)
                setCounter(getCounter()+3)
                accumulateHours(this)
                updateScore()
                mediaPlayer = MediaPlayer.create(applicationContext, R.raw.correct)
                playAudioAsync(mediaPlayer)
            } else {

                infoLayout.setBackgroundResource(R.drawable.wrong_pane)
                infoText.text = "WRONG"
                rewardText.text = "+0"

                mediaPlayer = MediaPlayer.create(applicationContext, R.raw.wrong)
                playAudioAsync(mediaPlayer)

            }

            // infoLayout becomes visible from a task posted when the animation starts, so it
            // appears with the slide rather than before it; nextWord hides it again.
            val heartAnim =
                YoYo.with(Techniques.BounceInLeft)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            Handler().post {
                                infoLayout.visibility = View.VISIBLE
                            }
                        }

                        override fun onAnimationRepeat(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {}
                    })
            heartAnim.playOn(infoLayout)

        }
        catch (ex: Exception){}
    }

    /**
     * Shows the total stored in Prefs, not a count kept in this class.
     */
    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }
    /**
     * Runs after every drop. The puzzle counts as solved only when slots one to four hold pieces
     * 0, 1, 2 and 3; the tags are boxed Ints, so these are equality comparisons. A full board in
     * the wrong order gets no feedback here, and the child can use Clear.
     */
    private fun checkPuzzleComplete() {
        try {
            // Riconoscimento di vittoria
            if(
                pic1Button.tag!=-1 && pic2Button.tag!=-1 && pic3Button.tag!=-1 && pic4Button.tag!=-1
                &&
                (pic1Button.tag == 0 &&
                        pic2Button.tag == 1 &&
                        pic3Button.tag == 2 &&
                        pic4Button.tag == 3)) {
                // WIN!
                continueButton.visibility = View.VISIBLE
                imagesContainer.removeAllViews() // hide leftover pieces


                // Shakes the four-slot layout for 2000 ms as part of the win effect.
                val animation = YoYo.with(Techniques.Shake)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(2000)
                    .repeat(1)
                animation.playOn(picsLayout)

                val kv = findViewById<KonfettiView>(R.id.viewKonfetti)
                val vicinoView=findViewById<View>(R.id.rel4Pics)
                showKonfettiCelebration(this,kv,vicinoView)

                // The Continue button made visible above is how the child moves on to the next
                // word.
                showWordFeedback(true)
            }
        } catch (ex: Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack, R.id.backbutton ->{
                finish()
            }
            R.id.btnClear -> resetPuzzleBoard()
            R.id.btnContinue -> nextWord()
            R.id.btnCourseNext -> {
                // FLAG_ACTIVITY_NO_HISTORY keeps the completion screen out of the back stack once
                // the user leaves it. courseTitle is set only in course mode, and only course mode
                // shows this button.
                val i = Intent(this, CongratCompletionForm::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                i.putExtra("course_type", 1)
                i.putExtra("course_title", courseTitle)
                i.putExtra("level", level)
                startActivity(i)
            }
            R.id.btnGifts -> {
                val i = Intent(this, GetStickersForm::class.java)
               startActivity(i)
            }
        }
    }

    /**
     * The intent must carry extras. A missing course_title or Topic throws on its !!, while a
     * missing level or course_id reads as 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_puzzle_game)


        level = intent.extras!!.getInt("level")
        topic = ""
        if (intent.extras!!.containsKey("called_from_course"))
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else
            topic = intent.extras!!.getString("Topic")!!



        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        picsLayout = findViewById(R.id.rel4Pics)
        pic1Button = findViewById(R.id.btnPic1)
        pic2Button = findViewById(R.id.btnPic2)
        pic3Button = findViewById(R.id.btnPic3)
        pic4Button = findViewById(R.id.btnPic4)
        clearButton = findViewById(R.id.btnClear)
        clearButton.setOnClickListener(this)
        val tv: TextView = findViewById(R.id.form_title)
        tv.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        tv.text=if (!fromCourse) "Puzzle" else courseTitle
        // The slot tags must be -1 before nextWord runs, because resetPuzzleBoard parses them as
        // integers.
        pic1Button.tag = -1
        pic2Button.tag = -1
        pic3Button.tag = -1
        pic4Button.tag = -1
        imagesContainer = findViewById(R.id.flowImages)
        findViewById<Button>(R.id.btnContinue).setOnClickListener(this)
        continueButton = findViewById(R.id.btnContinue)
        continueButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        scoreText = findViewById(R.id.score)
        scoreText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        infoLayout = findViewById(R.id.relInfo)
        infoText = findViewById(R.id.txtInfo)
        rewardText = findViewById(R.id.txtReward)
        rewardText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        wordText = findViewById(R.id.textWord)
        wordText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        // The order matters: the views and the course result views are bound, the score is shown
        // and the word list is loaded, and only then does nextWord start the first round or the
        // result.
        setupCourseResultViews()
        updateScore()
        loadWordList()
        nextWord()
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    public override fun onResume() {
        super.onResume()
    }

    public override fun onPause() {
        super.onPause()

    }

    public override fun onDestroy() {

        super.onDestroy()
    }
}
