/*
 * Runs a spelling game in which the child sees a picture and builds its word by tapping letter
 * tiles; the words come from a topic or from a course. onCreate loads and filters the words, then
 * nextQuestion builds one answer tile per letter and twelve letter tiles that hold the word's
 * letters mixed with random ones. Tapping a letter tile moves its letter into the first free
 * answer tile, tapping an answer tile sends the letter back, and each placement runs checkAnswer.
 * A correct word adds coins, records progress and plays the coin animations; the next button then
 * starts an exit animation whose listener calls onCoinBonusFinished and so nextQuestion.
 * AnswerObject tags on the tiles are the shared state that links each answer tile to the letter
 * tile its letter came from.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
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
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.showInfoDialog
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic

import java.util.Collections
import java.util.Locale
import java.util.Random

import kotlin.math.pow
import kotlin.math.sqrt

import nl.dionsegijn.konfetti.KonfettiView

/**
 * Also the click listener for the back button, the back area, the next word button and the course
 * continue button.
 */
class WordGameForm : AppCompatActivity(), OnClickListener {
    /**
     * Topic key from the intent; "-" keeps the generic title, and the value stays empty in course
     * mode.
     */
    private var topicStr: String? = null
    private var infoText: TextView? = null
    private var scoreText: TextView? = null
    private var questionButton: ImageButton? = null
    /**
     * answerLayout holds one tile per letter of the current word; charsLayout1 and charsLayout2
     * each hold six letter tiles.
     */
    private var answerLayout: LinearLayout? = null
    private var charsLayout1: LinearLayout? = null
    private var charsLayout2: LinearLayout? = null

    /**
     * Holds the most recently created sound player; each new sound replaces the reference.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * One letter per letter tile, 12 in all: slots 0 to 5 feed the first row and 6 to 11 the
     * second, and fillLetterTiles rewrites every slot for each word.
     */
    private val letterPool = arrayOf("", "", "", "", "", "", "", "", "", "", "",
        ""
    )
    /**
     * Shown over the game after a correct word; nextQuestion hides it again.
     */
    private var overlayLayout: RelativeLayout? = null
    /**
     * Words for this session after filtering and ordering; currentIndex points into this list.
     */
    private var questions: ArrayList<VocabWord>? = null

    //to keep track of current question
    private var currentIndex = 0

    //set once the current word is solved
    private var wordSolved = false

    //for word and picture course: starts--------------------
    private var calledFromCourse = false
    /**
     * Compared with Prefs.getCourseProgress: only while courseId is greater is the word index
     * saved and restored.
     */
    private var courseId = 0
    private var courseTitle: String? = null
    private var courseResultLayout: RelativeLayout? = null
    private var courseNextButton: Button? = null

    //for word and picture course: ends--------------------
    private val alphabet = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I",
        "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
        "V", "W", "X", "Y", "Z"
    )
    /**
     * Screen diagonal in inches; above 4.7 the tiles get an 18 px left margin, otherwise 9 px.
     */
    private var screenInches = 0.0
    /**
     * Letter tile side in pixels; the value 50 holds only until computeTileSizes replaces it in
     * onCreate.
     */
    private var buttonSize = 50
    private var textSize = 30
    /**
     * Target of the star picture and its rotate animation.
     */
    private var starImage:ImageView? = null

    //------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_word_game)
        topicStr = ""
        // The intent must carry extras, because the !! throws without them; in topic mode a
        // missing "Topic" string throws as well.
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topicStr = intent.extras!!.getString("Topic")!!
        }
        initDatabase(this)
        // screenInches must be set before computeTileSizes, which reads it to choose textSize.
        screenInches = computeScreenInches()
        computeTileSizes()
        val scoreFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        scoreText = findViewById(R.id.score)
        scoreText!!.setTypeface(scoreFont)
        val infoFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        infoText = findViewById(R.id.txtInfo1)
        infoText!!.setTypeface(infoFont)
        answerLayout = findViewById(R.id.relAnswer)
        charsLayout1 = findViewById(R.id.charsContainer1)
        charsLayout2 = findViewById(R.id.charsContainer2)
        overlayLayout = findViewById(R.id.relOverlay)
        // The overlay starts hidden and appears only once a word is solved.
        overlayLayout!!.setVisibility(View.INVISIBLE)
        val nextFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<Button>(R.id.nextWord).setTypeface(nextFont)
        starImage = findViewById<ImageView>(R.id.star1)
        // Must follow the starImage lookup above, because initBonusViews loads the star picture
        // into it.
        initBonusViews()

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)
        findViewById<View>(R.id.nextWord).setOnClickListener(this)

        val titleFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val title: TextView = findViewById(R.id.form_title)
        title.setTypeface(titleFont)
        var formTitle: String? = "Word and picture"
        if (!calledFromCourse) {
            if (!topicStr.equals("-", ignoreCase = true)) {
                // valueOf throws unless topicStr matches an enum constant name exactly.
                formTitle = Topic.valueOf(topicStr as String).displayName
            }
        } else {
            formTitle = intent.extras!!.getString("course_title")
        }
        title.text = formTitle

        questionButton = findViewById(R.id.imgQuestion)
        // questionButton has to be assigned first, since the looping rubber band animation plays
        // on it.
        startRubberBand()
        // In an unpassed course lesson the game resumes from the saved index. nextQuestion
        // increments before it shows a word, so -1 starts at word 0 and a saved index k resumes at
        // word k+1, the word after the last one solved.
        if (calledFromCourse && courseId > Prefs.getCourseProgress(
                this
            )
        ) {
            currentIndex = Prefs.getSavedQuestionIndex(this)
        } else {
            currentIndex = -1
        }
        wordSolved = false

        //course result screen: starts--------------------------------
        initCourseResultViews()
        //course result screen: ends--------------------------------

        // load questions---------------------------------------------------------------------
        if (!calledFromCourse) {
            questions = wordsForTopic(this, topicStr!!)
        } else {
            questions = loadCourseWords(this, courseId)
        }

        //remove words which are longer than 9 chars or contain a space or a dash
        val newQuestions = ArrayList<VocabWord>()
        // indexOf(...) < 0 keeps a word only when the space and the dash are absent.
        // At most 9 letters keeps the answer within the 12 letter tiles and the 8-11 letter
        // sizing.
        for (vobj in questions!!) {
            if (vobj.word.length <= 9) {
                if (vobj.word.indexOf(" ") < 0) {
                    if (vobj.word.indexOf("-") < 0) {
                        newQuestions.add(vobj)
                    }
                }
            }
        }
        questions = newQuestions
        // Course words keep their loaded order, and the saved question index depends on that
        // order.
        if (!calledFromCourse) Collections.shuffle(questions)
        if (!calledFromCourse) {
            try {
                // Words already passed for this topic, read with the same "9" argument that
                // addWord uses in checkAnswer, are moved to the end. If the lookup throws, the
                // shuffled order stays.
                val passedWords: ArrayList<String> =
                    getDatabase()!!.loadWords(topicStr!!.trim().lowercase(Locale.getDefault()), "9")
                questions = sortPassedWordsLast(passedWords, questions!!)
            } catch (ex: Exception) {
            }
        }
        infoText!!.setText("")
        // Must run after initCourseResultViews, because nextQuestion hides courseResultLayout. If
        // no words remain after filtering, currentIndex -1 is not below size - 1 = -1, so the end
        // screen shows at once.
        nextQuestion()
        updateScore()
    }

    /**
     * Finds the result panel and its texts and wires btnCourseNext to onClick, which opens the
     * shuffled word form.
     */
    private fun initCourseResultViews() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        courseResultLayout!!.setVisibility(View.INVISIBLE) //appear after course finished
        var cFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val largeMsgTxt = findViewById<TextView>(R.id.textLargeMsg)
        largeMsgTxt.typeface = cFont
        cFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val smallMsgTxt = findViewById<TextView>(R.id.textSmallMsg)
        smallMsgTxt.typeface = cFont
        cFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        courseNextButton = findViewById(R.id.btnCourseNext)
        courseNextButton!!.setTypeface(cFont)
        courseNextButton!!.setOnClickListener(this)
    }

    private fun initBonusViews() {
        val tvFont: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val tv: TextView = findViewById(R.id.correctText)
        tv.setTypeface(tvFont)
        val bonusFont: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        val bonus: TextView = findViewById(R.id.bonusText)
        bonus.setTypeface(bonusFont)
        // Loads the star picture from the app assets into starImage.
        val starLocalReq = RequestManagers.with(this).load(
            Uri.parse(
                "file:///android_asset/images/star1_1.png"
            )
        )
        starLocalReq.into(starImage!!)
        animateTada(findViewById(R.id.coinbonusContainer))
        animateBounce(findViewById(R.id.nextWord))
    }

    //----------------------creates 2x6 letter button
    private fun setupCharContainers() {
        // Row one holds tiles 0 to 5 and row two holds tiles 6 to 11, matching the letterPool
        // slots.
        val row1Start = 0
        val row2Start = 6
        buildLetterRow(charsLayout1!!, row1Start)
        buildLetterRow(charsLayout2!!, row2Start)
    }

    //Total 12 letter buttons are created-----------------------------------
    private fun buildLetterRow(container: LinearLayout, startIndex: Int) {
        // Clearing first gives each word six fresh tiles per row instead of adding to the old
        // ones.
        container.removeAllViews()
        for (i in startIndex until startIndex + 6) {
            val t = TextView(this)
            t.setBackgroundResource(R.drawable.blankbuttoncolor)
            t.gravity = Gravity.CENTER
            t.setTextColor(Color.rgb(255, 255, 255))

            //define the LayoutParams object
            val layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize)
            layoutParams.leftMargin = if (screenInches > 4.7f) {
                18
            } else {
                9
            }
            layoutParams.gravity = Gravity.CENTER
            t.layoutParams = layoutParams
            val txtFont: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
            t.typeface = txtFont
            t.setIncludeFontPadding(false)
            // Text scales uniformly between 1 and 200 dip to fill the tile, whatever buttonSize
            // is.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t, 1, 200, 1, TypedValue.COMPLEX_UNIT_DIP)
            // The tile has no tag until fillLetterTiles attaches an AnswerObject.
            t.tag = null
            // Ids 99900 to 99911 are unique per tile; an answer tile stores this id so it can find
            // the tile again when its letter is sent back.
            t.id = 99900 + i
            t.setPadding(2, 2, 2, 2)
            t.setOnClickListener { v -> onLetterTileTapped(this, v) }

            //add the TextView to the LinearLayout
            container.addView(t)
            //YoYo provides a set of easy to use flashing animations---
            YoYo.with(Techniques.Wobble).duration(500).repeat(1).playOn(t)
        }
    }

    /**
     * Fills every slot with a random letter, then writes the word's letters, uppercased, into
     * distinct shuffled slots so they are scattered across both rows. For "cane" with shuffled
     * slots starting 7, 2, 10, 0, slot 7 becomes C, 2 becomes A, 10 becomes N and 0 becomes E,
     * while the other eight keep random letters. Words are at most 9 letters, so they always fit
     * in the 12 slots.
     */
    private fun fillLetterTiles() {
        var i = 1
        while (i < 13) {
            val value = Random().nextInt(alphabet.size)
            letterPool[i - 1] = alphabet[value]
            i++
        }
        val letterIndexes = ArrayList<Int>()
        var j = 0
        while (j < 12) {
            letterIndexes.add(j++)
        }
        Collections.shuffle(letterIndexes)
        val numLetters: Int = questions!![currentIndex].word.length
        j = 0
        while (j < numLetters) {
            letterPool[letterIndexes[j]] = questions!![currentIndex].word[j].toString().uppercase(Locale.getDefault())
            j++
        }
        j = 0
        for (i1 in 0 until charsLayout1!!.childCount) {
            val child: View = charsLayout1!!.getChildAt(i1)
            if (child is TextView) {
                child.setText(letterPool[j])
                // A letter tile gets viewId 0 and its own letter as word.
                val ansObj = AnswerObject(0, letterPool[j])
                if (letterPool[j].equals("", ignoreCase = true)) {
                    ansObj.viewId = -2
                }
                child.tag = ansObj
                j++
            }
        }
        // j carries on from the first row, so the second row reads slots 6 to 11.
        for (i1 in 0 until charsLayout2!!.childCount) {
            val child: View = charsLayout2!!.getChildAt(i1)
            if (child is TextView) {
                child.setText(letterPool[j])
                val ansObj = AnswerObject(0, letterPool[j])
                if (letterPool[j].equals("", ignoreCase = true)) {
                    ansObj.viewId = -2
                }
                child.tag = ansObj
                j++
            }
        }
    }

    /**
     * On a 1080 px wide screen, buttonSize is 1080 / 8 - 10 = 125 px; textSize is 27 up to 4.7
     * inches and 30 above that.
     */
    private fun computeTileSizes() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        buttonSize = size.x / 8 - 10 //--10 for margin (avoid from overlapping tiles)
        textSize = if (screenInches <= 4.7f) {
            27
        } else {
            30
        }
    }

    /**
     * Computes the diagonal from width and height in inches, dividing each pixel count by the dpi
     * of its own axis. For 1080 x 1920 px at 420 dpi that gives 2.57 and 4.57 inches, and
     * sqrt(6.61 + 20.90) ≈ 5.24, so the larger margins apply.
     */
    private fun computeScreenInches(): Double {
        val dm: DisplayMetrics = DisplayMetrics()
        getWindowManager().getDefaultDisplay().getMetrics(dm)
        val x: Int = dm.widthPixels
        val y: Int = dm.heightPixels
        val yInches: Double = y / dm.ydpi.toDouble()
        return sqrt((x / dm.xdpi.toDouble()).pow(2.0) + (yInches).pow(2.0))
    }

    //----------------------------------------------------------------------
    private fun updateScore() {
        // Shows the total stored in Prefs, so coins added by Prefs.addScore in checkAnswer appear
        // here.
        val coins: Int = Prefs.getScore(this)
        scoreText!!.text = coins.toString()
    }

    /**
     * Restores the blank look after a letter is removed, which also clears the red left by a wrong
     * guess.
     */
    private fun resetAnswerTiles() {
        for (i in 0 until answerLayout!!.childCount) {
            val tv: TextView = answerLayout!!.getChildAt(i) as TextView
            val o: AnswerObject = tv.tag as AnswerObject
            if (o.viewId != -1) {
                tv.setBackgroundResource(R.drawable.blankbutton)
            }
        }
    }

    /**
     * Used when every slot is filled but the letters spell something else; the red stays until a
     * letter is removed.
     */
    private fun markAnswerTilesWrong() {
        for (i in 0 until answerLayout!!.childCount) {
            val tv: TextView = answerLayout!!.getChildAt(i) as TextView
            val o: AnswerObject = tv.tag as AnswerObject
            if (o.viewId != -1) {
                tv.setBackgroundResource(R.drawable.redbutton)
            }
        }
    }

    private fun markAnswerTilesCorrect() {
        for (i in 0 until answerLayout!!.childCount) {
            val tv: TextView = answerLayout!!.getChildAt(i) as TextView
            tv.setBackgroundResource(R.drawable.greenbutton)
        }
    }

    /**
     * Does nothing until every answer tile is filled, because getTypedWord returns empty before
     * that. The comparison ignores case because the tiles hold uppercase letters and the answer is
     * lowercased.
     */
    private fun checkAnswer() {
        val original = getTypedWord()
        if (original.equals("", ignoreCase = true)) {
            return
        }
        val numLetters = original.length
        val answerLength = questions!![currentIndex].word.length
        if (numLetters != answerLength) {
            return
        }
        val answer = questions!![currentIndex].word.lowercase(Locale.getDefault())
        if (original.equals(answer, ignoreCase = true)) {
            // wordSolved makes each tile tap handler return early until nextQuestion clears it.
            wordSolved = true
            mediaPlayer = MediaPlayer.create(this, R.raw.worddone)
            mediaPlayer!!.playAudioAsync()
            // Five coins go to the stored score and five more to the counter.
            Prefs.addScore(this, 5)
            // Stores the solved word's index, which onCreate resumes after, but only while
            // courseId exceeds the stored course progress.
            if (calledFromCourse && courseId > Prefs.getCourseProgress(this)) {
                Prefs.saveQuestionIndex(this, currentIndex)
            }
            setCounter(getCounter() + 5)
            accumulateHours(this)
            val bonusText: TextView = findViewById(R.id.bonusText)
            bonusText.setText("+5")
            updateScore()
            // Fades in the overlay, which is made visible and fully opaque when the animation
            // starts.
            YoYo.with(Techniques.FadeIn).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500)
                .repeat(0).withListener(object : AnimatorListener {
                    override fun onAnimationStart(a: Animator) {
                        overlayLayout!!.setVisibility(View.VISIBLE)
                        overlayLayout!!.alpha = 1.0f
                    }

                    override fun onAnimationEnd(a: Animator) {}
                    override fun onAnimationCancel(a: Animator) {}
                    override fun onAnimationRepeat(a: Animator) {}
                }).playOn(overlayLayout!!)
            // Brings the answer row above the overlay so the green tiles stay visible.
            answerLayout!!.bringToFront()
            animateStar()
            markAnswerTilesCorrect()
            dimOverlay()
            //-add word to learned db---------------------
            if (!calledFromCourse) {
                // Topic mode records the solved word under the lowercased topic with "9", the
                // values onCreate reads to move passed words to the end.
                getDatabase()?.addWord(questions!![currentIndex], topicStr!!.lowercase(Locale.getDefault()), "9")
            }

            //-coins blasting---------------------------------------------
            try {
                // The coin container is hidden here while the correct text slides in.
                // playCoinBounce runs 500 ms later, and its CoinBonusFadeListener shows the
                // container again.
                findViewById<View>(R.id.coinbonusContainer).setVisibility(View.INVISIBLE)
                YoYo.with(getEnterLeftAnimation()).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
                    .repeat(0).playOn(findViewById(R.id.correctText))
                Handler().postDelayed({ playCoinBounce(this) }, 500)
            } catch (ex: Exception) {
            }
        } else {
            // A full but wrong answer turns the tiles red; the letters stay in place for the child
            // to remove.
            markAnswerTilesWrong()
        }
    }

    /**
     * Sends an answer tile's letter back to the letter tile whose id it stored, then sets viewId
     * to 0 so onChosenLetterTapped can fill the slot again. An empty slot already has viewId 0, so
     * tapping it does nothing.
     */
    fun answer_click(v: View) {
        if (wordSolved) return
        val ansObj: AnswerObject = v.tag as AnswerObject
        if (ansObj.viewId > 0) {
            val letterTile = findViewById<TextView>(ansObj.viewId)
            letterTile.text = ansObj.word
            ansObj.viewId = 0
            (v as TextView).text = ""
            resetAnswerTiles()
        }
    }

    //---------------------------------------------------------------
    fun imgAnswer_Click(v: View) {
        // If the tag is set, restores its letter to the tile whose id the tag's viewId holds, then
        // clears the tag and the text so the view counts as empty; a null tag means nothing was
        // placed.
        if (wordSolved) return
        if (v.tag != null) {
            val ansObj: AnswerObject = v.tag as AnswerObject
            val letterTile: TextView = findViewById(ansObj.viewId)
            letterTile.text = ansObj.word
            v.tag = null
            (v as TextView).text = ""
            infoText!!.text = ""
        }
    }

    //--------------------------------------------------------------------------
    private fun dimOverlay() {
        val fade = AlphaAnimation(0.5f, 0.5f)
        fade.duration = 0
        fade.fillAfter = true
    }

    private fun holdFullAlpha() {
        val fade = AlphaAnimation(1.0f, 1.0f)
        fade.duration = 0
        fade.fillAfter = true
    }

    /**
     * Plays a rubber band on the picture after a 3 s delay; RepeatingAnimatorListener starts it
     * again each time it ends, so it keeps looping.
     */
    private fun startRubberBand() {
        try {
            YoYo.with(Techniques.RubberBand).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator()).delay(3000).duration(600)
                .repeat(0).withListener(RepeatingAnimatorListener()).playOn(questionButton)
        } catch (ex: Exception) {
        }
    }

    //--------------------------------------------------------------------
    private fun getTypedWord(): String {
        // Joins the text of every tagged answer tile; empty slots add nothing, so the length shows
        // how many slots are filled. For "gatto" with three letters placed, "GAT" has length 3,
        // not 5, so the empty string is returned and checkAnswer stops.
        var tv: TextView
        val letterCount = questions!![currentIndex].word.length
        var wordIs = ""
        for (i in 0 until answerLayout!!.childCount) {
            tv = answerLayout!!.getChildAt(i) as TextView
            if (tv.tag != null) {
                wordIs += tv.text
            }
        }
        return if (wordIs.length == letterCount) wordIs else ""
    }

    //--------------------------------------------------------------------------
    private fun onChosenLetterTapped(v: View) {
        // A letter tile with empty text has already given its letter away and is ignored.
        // Otherwise the letter goes into the leftmost answer tile with viewId 0. When all slots
        // are full nothing moves, but checkAnswer still runs.
        try {
            if (wordSolved) return
            if ((v as TextView).text.toString() == "") return
            var tv: TextView? = null
            var i: Int
            var o: AnswerObject
            i = 0
            while (i < answerLayout!!.childCount) {
                o = answerLayout!!.getChildAt(i).tag as AnswerObject
                if (o.viewId == 0) {
                    tv = answerLayout!!.getChildAt(i) as TextView
                    break
                }
                i++
            }
            if (tv != null) {
                o = tv.tag as AnswerObject
                // answer_click later uses this letter tile id to find the tile and put the letter
                // back.
                o.viewId = v.getId()
                o.word = v.text.toString()
                v.setText("")
                tv.setText(o.word)
                YoYo.with(Techniques.Bounce).duration(600).repeat(0).playOn(tv)
            }
            checkAnswer()
        } catch (ex: Exception) {
        }
    }

    //-----------------------------------------------------------------------
    private fun nextQuestion() {
        // While a word remains, clears wordSolved and the overlay, rebuilds both tile areas and
        // loads the picture at 180 x 180. Past the last word, topic mode shows a dialog whose YES
        // closes the form, and course mode shows the result panel as a success.
        courseResultLayout!!.setVisibility(View.INVISIBLE)
        // With 3 questions, index 2 is the last one: 2 < 2 fails, so the end branch runs instead
        // of advancing.
        if (currentIndex < questions!!.size - 1) {
            wordSolved = false
            infoText!!.setTextColor(Color.rgb(0, 0, 0))
            infoText!!.text = ""
            overlayLayout!!.visibility = View.INVISIBLE
            ++currentIndex
            setupQuestionLayout()
            loadVocabImageButton(
                this,
                questionButton,
                questions!![currentIndex].imageName,
                180, 180
            )
            // Must come after setupQuestionLayout, which creates the letter tiles this call writes
            // into.
            fillLetterTiles()
            holdFullAlpha()
        } //endif there is one word left
        else {
            if (!calledFromCourse) {
                val infoDialog = showInfoDialog(this,
                    "AWESOME! You've finished all words.",
                    140)
                infoDialog.findViewById<TextView>(R.id.btnYES).setOnClickListener {
                    closeForm()
                    infoDialog.dismiss()
                }
            } else {
                showCourseResult(true)
            }
        }
    }

    //update correct word area
    private fun setupQuestionLayout() {
        // Builds the answer tiles first, then the two letter rows, both for the current word.
        val answerSize = questions!![currentIndex].word.length
        buildAnswerTiles(answerSize)
        setupCharContainers()
    }

    //Creates correct word area--------------------------------------------------------
    private fun buildAnswerTiles(answerSize: Int) {
        // Tile side is the screen width divided by the letter count, minus 10, capped by a maximum
        // that shrinks for longer words. On a 1080 px screen a 5 letter word gives 206, capped to
        // 1080 / 8 = 135; a 9 letter word gives 110, capped to 1080 / 10 - 10 = 98.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val screenWidth = size.x

        //set tile width and height according to screen width and letter length of a word
        var tileSize = screenWidth / answerSize - 10
        var maxTileSize = screenWidth / 8
        if (answerSize >= 8) {
            when (answerSize) {
                8 -> maxTileSize = screenWidth / 9 - 10
                9 -> maxTileSize = screenWidth / 10 - 10
                10 -> maxTileSize = screenWidth / 11 - 10
                11 -> maxTileSize = screenWidth / 12 - 10
            }
            if (screenInches < 4.7f) {
                //small screens keep the same tile size
            }
        }
        if (tileSize >= maxTileSize) {
            tileSize = maxTileSize
        }
        answerLayout!!.removeAllViews()
        val answer = questions!![currentIndex].word
        for (i in 0 until answerSize) {
            val t = TextView(this)
            t.setBackgroundResource(R.drawable.blankbutton)
            val txtFont: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
            t.typeface = txtFont
            t.setIncludeFontPadding(false) //to prevent layout expansion
            t.gravity = Gravity.CENTER //text should align with center
            t.setTextColor(Color.rgb(255, 255, 255))

            //define layout parameters
            val layoutParams = LinearLayout.LayoutParams(tileSize, tileSize)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t, 1, 200, 1, TypedValue.COMPLEX_UNIT_DIP)
            // Only tiles after the first get a left margin, so the row has no leading gap.
            if (i > 0) {
                if (screenInches > 4.7f) {
                    layoutParams.leftMargin = 18
                } else {
                    layoutParams.leftMargin = 9
                }
            }
            layoutParams.gravity = Gravity.CENTER //center parent view
            t.layoutParams = layoutParams //set layout parameters to textview

            //do not apply text gravity to parent LinearLayout--
            t.gravity = Gravity.CENTER //vertical align
            // Each answer tile starts empty with viewId 0 and keeps its expected letter as the
            // third argument.
            t.tag = AnswerObject(0, "", answer[i].toString())
            t.setPadding(2, 2, 2, 2)
            t.setOnClickListener { v -> onAnswerTileTapped(this, v) }
            answerLayout!!.addView(t)
        } //endfor

    }

    /**
     * Plays the touch sound, then passes the tap to answer_click.
     */
    private fun onAnswerTileTapped(form: WordGameForm, v: View?) {
        mediaPlayer = MediaPlayer.create(form, R.raw.touch)
        mediaPlayer!!.playAudioAsync()
        form.answer_click(v!!)
    }

    /**
     * Plays the touch sound, then passes the tap to onChosenLetterTapped.
     */
    private fun onLetterTileTapped(form: WordGameForm, v: View?) {
        mediaPlayer = MediaPlayer.create(form, R.raw.touch)
        mediaPlayer!!.playAudioAsync()
        form.onChosenLetterTapped(v!!)
    }

    //================================================================================
    private fun playCoinBounce(form: WordGameForm) {
        // Slides the coin container in from the right over 500 ms; CoinBonusFadeListener makes it
        // visible as the slide starts.
        YoYo.with(getEnterRightAnimation()).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
            .withListener(CoinBonusFadeListener(form)).playOn(form.findViewById(R.id.coinbonusContainer))
    }

    //-------------------------------------------------------------------
    private fun playCoinBonusAnimation(form: WordGameForm) {
        // Runs after the next word button: the coins leave over 300 ms, and CoinBonusListener
        // calls onCoinBonusFinished once they are gone.
        YoYo.with(getExitRightAnimation()).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0)
            .withListener(CoinBonusListener(form)).playOn(form.findViewById(R.id.coinbonusContainer))
    }

    //================================================================================
    internal fun onCoinBonusFinished() {
        // Called by CoinBonusListener; internal so listeners in this package can reach it.
        nextQuestion()
    }

    /**
     * Rotates the star only if it is visible, then lifts the coin container above the answer row
     * that checkAnswer has just brought to the front.
     */
    private fun animateStar() {
        if (starImage!!.visibility == View.VISIBLE) {
            //defined in res folder as xml
            val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.rotate)
            starImage!!.startAnimation(animation)
        }
        findViewById<View>(R.id.coinbonusContainer).bringToFront()
    }

    /**
     * Hides the game rows and shows the result panel. On success, the saved word index resets to
     * -1, so the next lesson starts at its first word, but only while courseId exceeds the course
     * progress. The success path also shows the cup, plays clapping and
     * reveals the continue button 3 s later.
     */
    private fun showCourseResult(success: Boolean) {
        var largeMsgTxt: TextView
        val smallMsgTxt: TextView
        courseResultLayout!!.setVisibility(View.VISIBLE)
        overlayLayout!!.visibility = View.INVISIBLE
        answerLayout!!.visibility = View.INVISIBLE
        if (success) {
            if (calledFromCourse && courseId > Prefs.getCourseProgress(
                    this
                )
            ) {
                Prefs.saveQuestionIndex(this, -1)
            }
            //success image
            loadResourceImageView(
                this, findViewById(R.id.imgCourseResult),
                R.drawable.wincup, 200, 200
            )
            // The button is hidden first so the delayed BounceInDown can reveal it when it starts.
            courseNextButton!!.setVisibility(View.INVISIBLE)
            courseNextButton!!.setBackgroundResource(R.drawable.button_bgr_green)
            courseNextButton!!.setText("CONTINUE")
            //show continue button after a delay
            Handler().postDelayed({
                YoYo.with(Techniques.BounceInDown).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                    .repeat(0).onStart {
                        courseNextButton!!.setVisibility(View.VISIBLE)
                    }.playOn(courseNextButton!!)
            }, 3000L)
            largeMsgTxt = findViewById(R.id.textLargeMsg)
            largeMsgTxt.setText("WELL-DONE")
            smallMsgTxt = findViewById(R.id.textSmallMsg)
            smallMsgTxt.setText("")
            largeMsgTxt = findViewById(R.id.textLargeMsg)
            largeMsgTxt.setTextColor(Color.rgb(46, 198, 70))
            mediaPlayer = MediaPlayer.create(this, R.raw.clapping)
            mediaPlayer!!.playAudioAsync()

            //show 3 stars
            if (courseId > Prefs.getCourseProgress(this)) {
                Prefs.setCourseStars(this, 3)
            }
            //show confetti
            val view = findViewById<KonfettiView>(R.id.viewKonfetti)
            showConfettiRain(view)
        } else {
            loadResourceImageView(
                this, findViewById(R.id.imgCourseResult),
                R.drawable.wrongface2, 200, 200
            )
            courseNextButton!!.setBackgroundResource(R.drawable.button_bgr_red)
            courseNextButton!!.setText("Try again")
            largeMsgTxt = findViewById(R.id.textLargeMsg)
            largeMsgTxt.setText("FAIL")
            smallMsgTxt = findViewById(R.id.textSmallMsg)
            smallMsgTxt.setText("You have to pass all words")
            largeMsgTxt = findViewById(R.id.textLargeMsg)
            largeMsgTxt.setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, R.raw.fail)
            mediaPlayer!!.playAudioAsync()
        }
        //popup success/fail image
        YoYo.with(Techniques.BounceIn).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
            .repeat(0).playOn(findViewById(R.id.imgCourseResult))
    }

    private fun closeForm() {
        finish()
    }

    /**
     * Continues the course in ShuffledWordForm with the same course id and title; NO_HISTORY keeps
     * that screen off the back stack once the user leaves it.
     */
    private fun openShuffledWordForm() {
        val intent = Intent(this, ShuffledWordForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * The back arrow and back area close the form, nextWord starts the coin exit sequence, and
     * btnCourseNext continues the course.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> closeForm()
            R.id.nextWord -> goToNextWord()
            R.id.btnCourseNext -> openShuffledWordForm()
        }
    }

    /**
     * Back finishes this activity directly.
     */
    override fun onBackPressed() {
        closeForm()
    }

    /**
     * Slides the correct text out over 300 ms and starts the coin exit when it is done;
     * nextQuestion is reached only through CoinBonusListener.
     */
    fun goToNextWord() {
        try {
            YoYo.with(getExitLeftAnimation()).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0)
                .playOn(findViewById(R.id.correctText))
            Handler().postDelayed({ playCoinBonusAnimation(this) }, 300)
        } catch (ex: Exception) {
        }
    }

    //==================================================================
    private class AnswerObject {
        /**
         * Tag used on both kinds of tile. On a letter tile, word is its letter and viewId is 0. On
         * an answer tile, viewId is 0 while the slot is empty, or else the id of the letter tile
         * whose letter it holds, and word is that letter.
         */
        var word: String
        private var correctWord = ""
        var viewId: Int

        constructor(pViewId: Int, pWord: String) {
            //word is used to remember character type
            //viewId is used to remember original location of char type
            viewId = pViewId
            word = pWord
        }

        constructor(pViewId: Int, pWord: String, pCorrectWord: String) {
            viewId = pViewId //character button id
            word = pWord //character value
            correctWord = pCorrectWord //correct letter
        }
    }

    //==================================================================
}
