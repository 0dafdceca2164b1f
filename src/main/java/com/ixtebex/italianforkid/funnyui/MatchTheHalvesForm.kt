/*
 * Runs a word-matching game in which five vocabulary words are each cut in the middle: their first
 * halves go on five left buttons and their second halves, reshuffled, on five right buttons. Every
 * tap goes through onClick to answer_click, which keeps at most one pending half in leftSelected
 * or rightSelected, counted by selectedCount, and once both sides are chosen asks findWordMatch
 * whether the two texts joined spell a word of the list. A match hides both buttons, plays the
 * word and shows its image, and taps are ignored until that image is closed. Closing it runs
 * checkRoundComplete, which after the fifth match awards points and flips to the list of completed
 * words. Outside a course the next button starts a fresh round; inside one it opens a result panel
 * whose button leads to the puzzle activity, after an interstitial ad if one has loaded.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import app.vocab.EKObject
import app.vocab.FontLoader
import app.vocab.GameEvents
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.accumulateHours
import app.vocab.getCounter
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageSized
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.wordsForTopic
import java.util.Collections
import nl.dionsegijn.konfetti.KonfettiView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.AdError

/**
 * The activity is the click listener for every button and overlay it wires up, so all taps arrive
 * through onClick.
 */
class MatchTheHalvesForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Page 0 holds the game and the next page the completed-word list; showCompletion moves
     * forward with showNext and next_click comes back with showPrevious.
     */
    private var flipper: ViewFlipper? = null
    private var leftButton1: Button? = null
    private var leftButton2: Button? = null
    private var leftButton3: Button? = null
    private var leftButton4: Button? = null
    private var leftButton5: Button? = null
    private var rightButton1: Button? = null
    private var rightButton2: Button? = null
    private var rightButton3: Button? = null
    private var rightButton4: Button? = null
    private var rightButton5: Button? = null
    private var nextButton: Button? = null
    /**
     * Reassigned before each sound plays, in answer_click and showCourseResult, so nothing reads
     * it before its first assignment.
     */
    private lateinit var player: MediaPlayer
    /**
     * The whole topic or course list, shuffled in place every round; its first five entries are
     * the round's words and the left column's tags.
     */
    private var words: ArrayList<EKObject>? = null
    /**
     * Left empty in course mode; the value "-" stands for no single topic and gives the generic
     * title.
     */
    private lateinit var topic: String
    private var infoText: TextView? = null
    private var scoreText: TextView? = null
    private var resultText: TextView? = null
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var courseNextButton: Button
    private lateinit var courseTitle: String
    /**
     * Either 0 or 1, the number of halves waiting for a partner; every pair attempt, right or
     * wrong, sets it back to 0.
     */
    private var selectedCount = 0
    /**
     * Matches made in the current round; reaching 5 finishes the round, and setupRound sets it
     * back to 0.
     */
    private var correctCount = 0
    private var matchCount = 0
    /**
     * While selectedCount is 1, exactly one of these two holds the pending button; the other stays
     * null.
     */
    private var leftSelected: Button? = null
    private var rightSelected: Button? = null
    /**
     * Stops a second tap from starting another slide-out while the image overlay is already
     * leaving; showVocabImage clears it for the next image.
     */
    private var imageAnimating = false
    /**
     * While true, answer_click returns at once, so no new pair can be picked behind the word
     * image.
     */
    private var imageShown: Boolean = false

    private var fromCourse = false
    private var courseId = 0
    /**
     * Defaults to 2 and is only passed on to the puzzle activity.
     */
    private var level = 2
    /**
     * Non-null only from a successful load until one of the full-screen callbacks in
     * showInterstitialThenNext clears it.
     */
    private var interstitialAd: InterstitialAd? = null

    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_matchthehalves)

        topic = ""
        // Extras must be present, since the !! throws otherwise; without the course flag the
        // screen runs in free-play mode on one topic.
        if (intent.extras!!.containsKey("called_from_course")) fromCourse = intent.extras!!.getBoolean("called_from_course")
        if (fromCourse) {
            courseId     = intent.extras!!.getInt("course_id")
            level        = intent.extras!!.getInt("level", 2)
            courseTitle  = intent.extras!!.getString("course_title")!!
        } else {
            topic = intent.extras!!.getString("Topic")!!
        }

        flipper    = findViewById<View>(R.id.viewflipper) as ViewFlipper
        scoreText  = findViewById<View>(R.id.score) as TextView; scoreText!!.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        resultText = findViewById<View>(R.id.txtResult) as TextView; resultText!!.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        infoText   = findViewById<View>(R.id.txtInfo) as TextView
        leftButton1 = findViewById<View>(R.id.cmdLeft1) as Button
        leftButton2 = findViewById<View>(R.id.cmdLeft2) as Button
        leftButton3 = findViewById<View>(R.id.cmdLeft3) as Button
        leftButton4 = findViewById<View>(R.id.cmdLeft4) as Button
        leftButton5 = findViewById<View>(R.id.cmdLeft5) as Button
        rightButton1 = findViewById<View>(R.id.cmdRight1) as Button
        rightButton2 = findViewById<View>(R.id.cmdRight2) as Button
        rightButton3 = findViewById<View>(R.id.cmdRight3) as Button
        rightButton4 = findViewById<View>(R.id.cmdRight4) as Button
        rightButton5 = findViewById<View>(R.id.cmdRight5) as Button
        nextButton   = findViewById<View>(R.id.cmdNext) as Button

        leftButton1!!.setOnClickListener(this)
        leftButton2!!.setOnClickListener(this)
        leftButton3!!.setOnClickListener(this)
        leftButton4!!.setOnClickListener(this)
        leftButton5!!.setOnClickListener(this)
        rightButton1!!.setOnClickListener(this)
        rightButton2!!.setOnClickListener(this)
        rightButton3!!.setOnClickListener(this)
        rightButton4!!.setOnClickListener(this)
        rightButton5!!.setOnClickListener(this)
        nextButton!!.setOnClickListener(this)
        findViewById<Button>(R.id.btnCloseVocabImage).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relVocabImage).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)

        val btnBack2 = findViewById<View>(R.id.relBack) as RelativeLayout
        btnBack2.setOnClickListener(this)
        
        val titleText = findViewById<View>(R.id.form_title) as TextView
        titleText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        // Course mode shows the course title; free play shows the topic's display name, or the
        // fixed text when the topic is "-".
        titleText.text = if (!fromCourse) if (!topic.equals("-", ignoreCase = true)) Topic.valueOf(topic).getDisplayName() else "Match the halves" else intent.extras!!.getString("course_title")

        // Must run before any showCourseResult call, because it assigns the lateinit
        // courseResultLayout and courseNextButton.
        setupCourseResultViews()
        // Loaded before setupRound, which shuffles and indexes this list.
        words = if (!fromCourse) wordsForTopic(this, topic) else loadCourseWords(this, courseId)

        updateScore()
        setupRound()

        loadResourceImageView(this, findViewById<ImageView>(R.id.imgParrot), R.drawable.parrot_funny, 160, 160)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgLeaves), R.drawable.leaves, 160, 160)

        // YoYo.INFINITE loops without end. The parrot waits 3 s before each 3 s shake, while the
        // leaves wobble continuously over 15 s.
        YoYo.with(Techniques.Shake).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000).duration(3000).repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgParrot))
        YoYo.with(Techniques.Wobble).pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(15000).repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgLeaves))

        // The word-image overlay starts hidden and only appears after a correct match.
        findViewById<RelativeLayout>(R.id.relVocabImage).visibility = View.INVISIBLE

        // Ads are requested only when the stored ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadInterstitial()
        }
    }

    /**
     * Copies the first iCount entries with duplicate(), so the right column gets separate objects
     * whose reshuffle leaves the left column's order and selection flags alone; it throws if the
     * list is shorter than iCount.
     */
    private fun takeWords(arrWords: ArrayList<EKObject>?, iCount: Int): ArrayList<EKObject> {
        val arrSelected = ArrayList<EKObject>()
        var i = 0
        while (i < iCount) { arrSelected.add(arrWords!![i].duplicate()); i++ }
        return arrSelected
    }

    /**
     * Clears leftover selection state, deals five new words and restores all buttons; with fewer
     * than five words an index access throws and the catch ends setup at that point.
     */
    private fun setupRound() {
        try {
            infoText!!.text = "Match the halves."
            // Clears the selected flags of a pending half before the tags are replaced, so no
            // stale flag carries into the new round.
            if (leftSelected != null) { val w = leftSelected!!.tag as EKObject; w.setSelected(false) }
            if (rightSelected != null) { val w = rightSelected!!.tag as EKObject; w.setSelected(false) }
            rightSelected = null; leftSelected = null
            correctCount = 0; selectedCount = 0
            updateScore()
            // Shuffling first makes the first five entries a random pick of five words from the
            // list.
            Collections.shuffle(words!!)
            val arrRightWords = takeWords(words, 5)
            // A second shuffle of the copies means a right half no longer sits in the same row as
            // its left half.
            Collections.shuffle(arrRightWords)
            showAllButtons()
            resetButtonBackgrounds()
            nextButton!!.visibility = View.INVISIBLE
            // Left text is the first length/2 characters and right text the rest; for "gatto"
            // (length 5) that gives "ga" and "tto", so an odd length puts the extra letter on the
            // right.
            leftButton1!!.text  = words!![0].getWord().substring(0, words!![0].getWord().length / 2)
            leftButton2!!.text  = words!![1].getWord().substring(0, words!![1].getWord().length / 2)
            leftButton3!!.text  = words!![2].getWord().substring(0, words!![2].getWord().length / 2)
            leftButton4!!.text  = words!![3].getWord().substring(0, words!![3].getWord().length / 2)
            leftButton5!!.text  = words!![4].getWord().substring(0, words!![4].getWord().length / 2)
            rightButton1!!.text = arrRightWords[0].getWord().substring(arrRightWords[0].getWord().length / 2)
            rightButton2!!.text = arrRightWords[1].getWord().substring(arrRightWords[1].getWord().length / 2)
            rightButton3!!.text = arrRightWords[2].getWord().substring(arrRightWords[2].getWord().length / 2)
            rightButton4!!.text = arrRightWords[3].getWord().substring(arrRightWords[3].getWord().length / 2)
            rightButton5!!.text = arrRightWords[4].getWord().substring(arrRightWords[4].getWord().length / 2)
            // Each button's tag holds its word object so that answer_click, showCompletion and the
            // selection flags can get back to it.
            leftButton1!!.tag  = words!![0]
            leftButton2!!.tag  = words!![1]
            leftButton3!!.tag  = words!![2]
            leftButton4!!.tag  = words!![3]
            leftButton5!!.tag  = words!![4]
            rightButton1!!.tag = arrRightWords[0]
            rightButton2!!.tag = arrRightWords[1]
            rightButton3!!.tag = arrRightWords[2]
            rightButton4!!.tag = arrRightWords[3]
            rightButton5!!.tag = arrRightWords[4]
        } catch ( ex: Exception) {
            // errors while setting up the round are ignored
        }
    }

    /**
     * Handles a tap on any half: the first tap marks one side and the second either changes or
     * clears that side's choice or pairs it with the other side for a match check.
     */
    fun answer_click(v: View) {
        if (imageShown) return
        infoText!!.text = "Tap to match the halves."
        val wordObject = v.tag as EKObject
        var strMessage = ""
        // The count shows what a tap means: 0 starts a selection, and 1 either changes the
        // selection on the same side or tries a pair.
        when (selectedCount) {
            0 -> {
                val chosenButton = v as Button
                val bLeft = isLeftButton(chosenButton)
                if (bLeft) {
                    // The tag's selected flag is what later tells a re-tap of the same button
                    // apart from a tap on a different one.
                    selectedCount++; wordObject.setSelected(true)
                    setSelectedBackground(chosenButton); leftSelected = chosenButton; strMessage = "-->"
                } else {
                    selectedCount++; wordObject.setSelected(true)
                    setSelectedBackground(chosenButton); rightSelected = chosenButton; strMessage = "<--"
                }
                infoText!!.text = strMessage
            }
            // second tap: either change the selection on the same side or try to match both halves
            1 -> {
                val chosenButton = v as Button
                val bLeft = isLeftButton(chosenButton)
                var vocabWord: EKObject? = null
                if (bLeft) {
                    // Same side again: a different button moves the selection there, while the
                    // already-selected one (flag true) is deselected and the count drops back to
                    // 0.
                    if (leftSelected != null && rightSelected == null) {
                        if (!wordObject.isSelected()) {
                            resetButtonBackground(leftSelected!!)
                            val prevVocabWord = leftSelected!!.tag as EKObject; prevVocabWord.setSelected(false)
                            setSelectedBackground(chosenButton); wordObject.setSelected(true); leftSelected = chosenButton
                        } else {
                            selectedCount--; wordObject.setSelected(false); leftSelected = null; resetButtonBackground(chosenButton)
                        }
                    } else if (leftSelected == null && rightSelected != null) {
                        // Judges the pair only by the two button texts joined left-then-right, so
                        // it is checked against the word list rather than against which word each
                        // button came from.
                        leftSelected = chosenButton; vocabWord = findWordMatch(leftSelected!!.text.toString(), rightSelected!!.text.toString())
                        if (vocabWord == null) {
                            // Wrong pair: the sound plays, both buttons blink, the earlier pick
                            // loses its highlight and flag, and all selection state resets; the
                            // button just tapped was never highlighted.
                            player = MediaPlayer.create(this, R.raw.wrong)
                            playAudioAsync(player)
                            infoText!!.text = "WRONG!"; resetButtonBackground(rightSelected!!)
                            blinkButton(chosenButton); blinkButton(rightSelected!!)
                            val w = rightSelected!!.tag as EKObject; w.setSelected(false)
                            leftSelected = null; rightSelected = null; selectedCount = 0
                        } else {
                            matchCount++; correctCount++; updateScore()
                            infoText!!.text = "CORRECT!"
                            // A fresh, unprepared player is handed to playItem to speak the
                            // matched word.
                            player = MediaPlayer()
                        }
                    }
                } else {
                    // Mirror of the left-side branch, with the pending half on the right.
                    if (rightSelected != null && leftSelected == null) {
                        if (!wordObject.isSelected()) {
                            resetButtonBackground(rightSelected!!)
                            val prevVocabWord = rightSelected!!.tag as EKObject; prevVocabWord.setSelected(false)
                            setSelectedBackground(chosenButton); wordObject.setSelected(true); rightSelected = chosenButton
                        } else {
                            selectedCount--; wordObject.setSelected(false); rightSelected = null; resetButtonBackground(chosenButton)
                        }
                    } else if (rightSelected == null && leftSelected != null) {
                        rightSelected = chosenButton; vocabWord = findWordMatch(leftSelected!!.text.toString(), rightSelected!!.text.toString())
                        if (vocabWord == null) {
                            player = MediaPlayer.create(this, R.raw.wrong)
                            playAudioAsync(player)
                            infoText!!.text = "WRONG!"; resetButtonBackground(leftSelected!!)
                            blinkButton(leftSelected!!); blinkButton(rightSelected!!)
                            val w = leftSelected!!.tag as EKObject; w.setSelected(false)
                            leftSelected = null; rightSelected = null; selectedCount = 0
                        } else {
                            correctCount++; matchCount++; updateScore()
                            infoText!!.text = "CORRECT!"
                            player = MediaPlayer()
                        }
                    }
                }
                // After a match both flags are cleared and both buttons hidden, so they cannot be
                // tapped again this round; showVocabImage then blocks taps until the overlay is
                // closed.
                if (vocabWord != null) {
                    (leftSelected!!.tag as EKObject).setSelected(false); (rightSelected!!.tag as EKObject).setSelected(false)
                    playItem(this, vocabWord, null, player)
                    showVocabImage(vocabWord)
                    leftSelected!!.visibility = View.INVISIBLE
                    rightSelected!!.visibility = View.INVISIBLE
                    rightSelected = null; leftSelected = null; selectedCount = 0
                }
            }
        }
    }

    /**
     * Raises imageShown before anything else so answer_click ignores taps, and resets
     * imageAnimating so the overlay's close tap is accepted.
     */
    private fun showVocabImage(vw: EKObject?) {
        imageShown = true
        imageAnimating = false
        findViewById<Button>(R.id.cmdNext).visibility = View.INVISIBLE
        if (vw != null) {
            findViewById<RelativeLayout>(R.id.relVocabImage).visibility = View.VISIBLE
            loadVocabImageSized(this, findViewById<ImageView>(R.id.imgVocabImage), vw.getImageName(), 200, 200)
            YoYo.with(Techniques.BounceInLeft)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(500)
                .playOn(findViewById(R.id.relVocabImage))
        }
        // checkRoundComplete is called after the slide-out animation ends
    }

    /**
     * Runs each time the word image finishes sliding away, but acts only once correctCount reaches
     * 5.
     */
    private fun checkRoundComplete() {
        if (correctCount == 5) {
            showCompletion()
            // Adds 3 to the stored score and to the counter, so a stored score of 40 becomes 43
            // and updateScore below shows it.
            Prefs.addScore(this, 3)
            setCounter(getCounter() + 3)
            accumulateHours(this)
            updateScore()
            nextButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Compares the two halves joined with every word in the full list, ignoring case, and returns
     * the first equal one or null.
     */
    private fun findWordMatch(strLeftWord: String, strRightWord: String): EKObject? {
        val iCount = words!!.size
        // Because every loaded word is searched, halves from two different words also count if
        // their join is some word; "ca" + "sa" matches when "casa" is in the list.
        repeat(iCount) {
            val strSrc = strLeftWord + strRightWord
            val strTarg = words!![it].getWord()
            if (strSrc.equals(strTarg, ignoreCase = true)) return words!![it]
        }
        return null
    }

    /**
     * Decides the side by view id alone, so backgrounds and selection logic depend only on the
     * five left ids.
     */
    private fun isLeftButton(chButton: Button): Boolean = when (chButton.id) {
        R.id.cmdLeft1, R.id.cmdLeft2, R.id.cmdLeft3, R.id.cmdLeft4, R.id.cmdLeft5 -> true
        else -> false
    }

    private fun showInterstitialThenNext() {
        // Returns without navigating when no ad is loaded; onClick checks for that case and calls
        // startPuzzleGame directly.
        val ad = interstitialAd ?: return
        // Every callback clears interstitialAd, so a loaded object is shown at most once. onAdDismissedFullScreenContent()
        // goes on to the puzzle game, and so does a failure to show the ad.
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { interstitialAd = null; startPuzzleGame() }
            override fun onAdFailedToShowFullScreenContent(error: AdError) { interstitialAd = null; startPuzzleGame() }
            override fun onAdShowedFullScreenContent() { interstitialAd = null }
        })
        ad.show(this)
    }

    /**
     * Opens the puzzle activity with the course data; FLAG_ACTIVITY_NO_HISTORY keeps it off the
     * back stack once the user leaves it, and this activity is not finished here.
     */
    private fun startPuzzleGame() {
        val nextIntent = Intent(this, PuzzleGameForm::class.java)
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        nextIntent.putExtra("level", level)
        nextIntent.putExtra("called_from_course", true)
        nextIntent.putExtra("course_id", courseId)
        nextIntent.putExtra("course_title", courseTitle)
        startActivity(nextIntent)
    }

    /**
     * Shows the total stored in Prefs, not the matches made this round.
     */
    private fun updateScore() {
        scoreText!!.text = "" + Prefs.getScore(this)
    }

    /**
     * In free play it flips back to the game page and deals a new round; in a course it opens the
     * result panel instead.
     */
    fun next_click(v: View) {
        if (!fromCourse) {
            flipper!!.showPrevious()
            setupRound()
        } else showCourseResult(true)
    }

    override fun onBackPressed() {
        exitForm()
    }

    private fun exitForm() {
        finish()
    }

    /**
     * Hides the course result panel, sets the fonts on its texts and routes its button through
     * onClick.
     */
    private fun setupCourseResultViews() {
        courseResultLayout = findViewById(R.id.relCourseResult)
        courseResultLayout.visibility = View.INVISIBLE

        var tv = findViewById<TextView>(R.id.textLargeMsg)
        tv.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        tv = findViewById(R.id.textSmallMsg)
        tv.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        courseNextButton = findViewById(R.id.btnCourseNext)
        courseNextButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        courseNextButton.setOnClickListener(this)
    }

    /**
     * Fades from full opacity to none over 100 ms, and repeatCount 2 with REVERSE runs out, in and
     * out again for about 300 ms; fillAfter is not set, so the button is drawn at full opacity
     * afterwards.
     */
    private fun blinkButton(chBtn: Button) {
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 100
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = 2
        anim.repeatMode = Animation.REVERSE
        chBtn.startAnimation(anim)
    }

    /**
     * The left tags still hold the round's five words after their buttons are hidden, so the full
     * words are listed one per line in left-column order before flipping to the result page.
     */
    private fun showCompletion() {
        var strSel = (leftButton1!!.tag as EKObject).getWord()
        strSel += "\n" + (leftButton2!!.tag as EKObject).getWord()
        strSel += "\n" + (leftButton3!!.tag as EKObject).getWord()
        strSel += "\n" + (leftButton4!!.tag as EKObject).getWord()
        strSel += "\n" + (leftButton5!!.tag as EKObject).getWord()
        resultText!!.text = strSel
        infoText!!.text = "COMPLETE"
        flipper!!.showNext()
        // The round-completed event fires only in free play.
        if (!fromCourse) GameEvents.onRoundCompleted(this)
    }

    private fun setSelectedBackground(chButton: Button) {
        chButton.setBackgroundResource(if (isLeftButton(chButton)) R.drawable.roundleft_selectedbutton else R.drawable.roundright_selectedbutton)
    }

    /**
     * Restores the unselected look on all ten buttons at the start of a round.
     */
    private fun resetButtonBackgrounds() {
        leftButton1!!.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton2!!.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton3!!.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton4!!.setBackgroundResource(R.drawable.roundleft_bluebutton)
        leftButton5!!.setBackgroundResource(R.drawable.roundleft_bluebutton)
        rightButton1!!.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton2!!.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton3!!.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton4!!.setBackgroundResource(R.drawable.roundright_bluebutton)
        rightButton5!!.setBackgroundResource(R.drawable.roundright_bluebutton)
    }

    private fun showAllButtons() {
        leftButton1!!.visibility = View.VISIBLE
        leftButton2!!.visibility = View.VISIBLE
        leftButton3!!.visibility = View.VISIBLE
        leftButton4!!.visibility = View.VISIBLE
        leftButton5!!.visibility = View.VISIBLE
        rightButton1!!.visibility = View.VISIBLE
        rightButton2!!.visibility = View.VISIBLE
        rightButton3!!.visibility = View.VISIBLE
        rightButton4!!.visibility = View.VISIBLE
        rightButton5!!.visibility = View.VISIBLE
    }

    /**
     * Fills the course result panel for success or failure and bounces its result image in.
     */
    private fun showCourseResult(isSuccess: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        nextButton?.visibility = View.INVISIBLE
        if (isSuccess) {
            loadResourceImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
            // The continue button stays hidden, and 3 s later the bounce's onStart shows it, so it
            // cannot be tapped during the celebration.
            courseNextButton.visibility = View.INVISIBLE
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_green)
            courseNextButton.text = "CONTINUE"
            // Handler() with no argument posts to the looper of the thread that creates it, here
            // the UI thread.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(Techniques.BounceInDown)
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0).duration(1000).repeat(0)
                        .onStart {
                            courseNextButton.visibility = View.VISIBLE
                        }
                        .playOn(courseNextButton)
                }
            }, 3000L)
            findViewById<TextView>(R.id.textLargeMsg).text = "WELL-DONE"
            findViewById<TextView>(R.id.textSmallMsg).text = ""
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
            player = MediaPlayer.create(this, R.raw.clapping)
            playAudioAsync(player)
            if (courseId > Prefs.getLevelTwoProgress(this)) Prefs.setCourseProgress(this, 7)
            findViewById<Button>(R.id.cmdNext).visibility = View.INVISIBLE
            showConfettiRain(findViewById<KonfettiView>(R.id.viewKonfetti))
        } else {
            loadResourceImageView(this, findViewById<ImageView>(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_red)
            courseNextButton.text = "Try again"
            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg).text = "You have to pass all words"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, R.raw.fail)
            playAudioAsync(player)
        }
        // Runs in both branches, so the result image always bounces in over 700 ms.
        YoYo.with(Techniques.BounceIn)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(700).repeat(0)
            .playOn(findViewById(R.id.imgCourseResult))
    }

    /**
     * Starts an asynchronous ad load; the outcome arrives later through the callback, which stores
     * the ad or clears the field.
     */
    private fun loadInterstitial() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) { interstitialAd = null }
                override fun onAdLoaded(interstitialAd: InterstitialAd) { this@MatchTheHalvesForm.interstitialAd = interstitialAd }
            })
        } catch (e: NoClassDefFoundError) {
            // AdMob classes not available
        } catch (e: Exception) {
            // ad loading errors are ignored
        }
    }

    /**
     * Routes every click: the ten halves go to answer_click, the result and next buttons navigate,
     * and a tap on the overlay or its close button slides the image out.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.cmdLeft1, R.id.cmdLeft2, R.id.cmdLeft3, R.id.cmdLeft4, R.id.cmdLeft5,
            R.id.cmdRight1, R.id.cmdRight2, R.id.cmdRight3, R.id.cmdRight4, R.id.cmdRight5 -> { answer_click(v) }
            R.id.cmdNext -> { next_click(v) }
            R.id.btnCourseNext -> {
                // With an ad loaded, navigation waits until the ad is closed or fails to show.
                if (interstitialAd != null) showInterstitialThenNext()
                else startPuzzleGame()
            }
            R.id.btnCloseVocabImage, R.id.relVocabImage -> {
                // imageShown is cleared as the slide-out starts, so answer taps work again during
                // the 500 ms animation; onEnd then hides the overlay and checks for a finished
                // round.
                if (!imageAnimating) {
                    imageAnimating = true; imageShown = false
                    YoYo.with(Techniques.SlideOutLeft)
                        .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .duration(500)
                        .onEnd {
                            findViewById<RelativeLayout>(R.id.relVocabImage).visibility = View.INVISIBLE
                            checkRoundComplete()
                        }
                        .playOn(findViewById(R.id.relVocabImage))
                }
            }
            R.id.backbutton, R.id.relBack -> exitForm()
        }
    }

    /**
     * Picks the left or right unselected drawable with isLeftButton, matching
     * setSelectedBackground.
     */
    private fun resetButtonBackground(chButton: Button) {
        chButton.setBackgroundResource(if (isLeftButton(chButton)) R.drawable.roundleft_bluebutton else R.drawable.roundright_bluebutton)
    }

    override fun onDestroy() { super.onDestroy(); try { adView?.destroy() } catch (e: Exception) { /* ignored */ } }
    override fun onPause() { super.onPause(); adView?.pause() }
    override fun onResume() { super.onResume(); adView?.resume() }
}
