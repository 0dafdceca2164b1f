/*
 * Runs a listening quiz: each round plays a target word and shows four pictures, and the player
 * must tap the picture of that word before a countdown runs out. onCreate reads the launch extras,
 * loads words for either a topic or a course, pads small course pools, and builds one
 * QuestionPicker per word into rounds before calling showNextRound. showNextRound, imgPic_Click
 * and RoundTimer drive play: a correct tap scores, waits on a worker thread and advances, while a
 * timeout advances without scoring. After the last round a topic game offers the hard level, and a
 * course game shows a pass or fail panel whose button leads to the next game or to restartGame.
 * The worker threads only sleep and then post back through runOnUiThread, where roundIndex,
 * answerPending and countDownTimer are read.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Collections
import java.util.Locale

import nl.dionsegijn.konfetti.KonfettiView

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.QuestionPicker
import app.vocab.Topic
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.getEnterLeftAnimation
import app.vocab.getExitLeftAnimation
import app.vocab.initDatabase
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageButton
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.showCustomDialog
import app.vocab.showKonfettiCelebration
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic

/**
 * Clicks from the two back controls and the course result button arrive through onClick. The
 * picture and listen buttons get their own lambdas in onCreate.
 */
class GameMediumForm : AppCompatActivity() , View.OnClickListener  {

    private lateinit var listenButton : ImageButton
    private lateinit var pic1Button : ImageButton
    private lateinit var pic2Button  :ImageButton
    private lateinit var pic3Button :ImageButton
    private lateinit var pic4Button :ImageButton
    private lateinit var lionBaby : ImageView
    private lateinit var lionBabyCheered : ImageView
    private lateinit var timerBar : ProgressBar
    /**
     * Index into rounds of the round on screen. It stays on the last round once the game ends, and
     * delayed callbacks read it when they run, not when they were scheduled.
     */
    private var roundIndex : Int  = 0
    /**
     * True from a correct tap until the next round starts, and from the end of the game onward.
     * While it is true, further correct taps are ignored and onResume leaves the timer stopped.
     */
    private var answerPending : Boolean = false
    private  var answered : Boolean = false
    private lateinit var topic : String
    /**
     * Gives one round per entry, in order, while choicePool supplies each round's four pictures
     * and is reshuffled before every pick.
     */
    private lateinit var questions :  ArrayList<VocabWord>
    private lateinit var choicePool : java.util.ArrayList<VocabWord>
    private lateinit var currentQuestion: VocabWord
    /**
     * One picker per question, built in question order, holding its words, its target and, in
     * course mode, whether it was solved.
     */
    private lateinit var rounds: ArrayList<QuestionPicker>
    /**
     * Round length in milliseconds. onCreate replaces this default with 120000 before RoundTimer
     * is built, and the progress bar's max is taken from it.
     */
    private var timeLimitMs  =  60000
    /**
     * The progress bar is refreshed on every tick, ten times a second.
     */
    private val tickIntervalMs =  100
    /**
     * One timer is shared by all rounds; start() runs it again from the full limit, so each round
     * gets the whole time.
     */
    private lateinit var countDownTimer: CountDownTimer
    private lateinit var  mediaPlayer : MediaPlayer
    private lateinit var  infoLayout : RelativeLayout
    private lateinit var infoText : TextView
    /**
     * Read from the extras. Values 1 and 2 choose the next game in startNextGame and the progress
     * check in showRoundResult.
     */
    private var level  =  0
    private var fromCourse : Boolean  = false
    private var  courseId =  0
    private lateinit var courseResultLayout : RelativeLayout
    private lateinit var  courseNextButton : Button
    /**
     * Set by showNextRound at the end of a course game and read by the result button to choose
     * between moving on and restartGame.
     */
    private var coursePassed : Boolean = false
    private lateinit var courseTitle : String
    private var correctCount = 0// to track how many words you got right
    private lateinit var scoreText : TextView
    /**
     * True when a course pool under four words was padded; such pools go through
     * pickWordsUnfiltered instead of pickWords.
     */
    private var usesPaddedChoices = false
    private var adView: AdView? = null
    /**
     * Null until the load callback delivers an ad, and null again once it is shown. onClick checks
     * it to decide whether an ad comes before the next game.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * The back key, both back controls and the dialog's NO button all leave the game through here.
     */
    private fun exitForm(){

        finish()

    }

    /**
     * The load finishes asynchronously. Until onAdLoaded runs, interstitialAd stays null and the
     * result button goes straight to startNextGame; a failed load sets it to null as well.
     */
    private fun loadInterstitialAd(){

        try{
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load( this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        this@GameMediumForm.interstitialAd = null
                    }
                    override fun onAdLoaded(ad: InterstitialAd) {
                        this@GameMediumForm.interstitialAd = ad
                    }
                })
        }catch(ex: NoClassDefFoundError ){
        }catch(ex: Exception ){
        }
    }

    /**
     * Adds a new AdView to the container and requests a banner. The listener sets it to GONE if
     * loading fails, so a failed request takes no space.
     */
    private fun loadBannerAd(){
        try{

            val  adViewContainer = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this )
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/1111111111")
            adView!!.setAdListener( object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            })
            adView!!.visibility =  View.VISIBLE
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, because the ad view needs a size in order to load.
            adView!!.setAdSize( adaptiveBannerSize(this) )
            adView!!.loadAd(adRequest)

        }catch (ex:NoClassDefFoundError){
            // If building failed after the view was created, it is hidden; if it failed earlier,
            // adView is still null and nothing happens.
            adView?.visibility = View.GONE
        }catch (ex:Exception){
            adView?.visibility = View.GONE
        }
    }

    /**
     * Runs on a worker thread started by imgPic_Click, so the 1.5 s sleep does not freeze the
     * screen. The round change is posted back to the UI thread.
     */
    private fun delayThenAdvance(){
        // let the player see the correct answer before moving on
        try {   Thread.sleep(1500)      }
        catch (e:InterruptedException ){    e.printStackTrace()    }
        runOnUiThread {
            // A game left during the pause goes no further.
            if (!isFinishing) showNextRound()
        }
    }

    /**
     * Runs on a worker thread started by showNextRound. After the 1 s wait it plays the target of
     * whatever round roundIndex points at by then.
     */
    private fun delayThenPlaySound(){
        // wait for the round to appear before playing the word
        try {   Thread.sleep(1000)      }
        catch (e:InterruptedException ){    e.printStackTrace()    }
        runOnUiThread {
            mediaPlayer = MediaPlayer()
            val word: VocabWord = rounds[roundIndex].getTarget()!!
            playItem(this,word, null, mediaPlayer)
        }
    }

    /**
     * Opens the next course game for level 1 or 2 and passes the course extras. Any other level
     * starts nothing, and this activity stays open either way. NO_HISTORY keeps the started game
     * out of the back stack once the user leaves it.
     */
    private fun startNextGame(){

        var intent : Intent

        if (level == 1){

            intent = Intent(this, MatchGameNewForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
            intent.putExtra("course_title",courseTitle)
            // The match game is told to use six words.
            intent.putExtra("words_count",6)
            startActivity(intent)

        }else if (level == 2){

            intent = Intent(this, WordGameNewForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
            intent.putExtra("course_title",courseTitle)
            startActivity(intent)
        }
    }

    /**
     * Resets the result panel and the mascot, then either starts the next round or ends the game.
     * Example with 5 rounds: roundIndex runs -1, 0, …, 4, and on the call made at 4 the test 4 < 4
     * fails, so the game ends.
     */
    private fun showNextRound(){

        courseResultLayout.visibility = View.INVISIBLE
        lionBaby.visibility = View.VISIBLE
        lionBabyCheered.visibility = View.INVISIBLE

        if (roundIndex < (rounds.size-1)){

            answerPending = false
            // The 500 ms delay is longer than the 400 ms exit animation, so the hide posted at the
            // end of that animation runs before the new instruction is shown.
            showInfoMessage(-1,false,"")
            Handler().postDelayed(object : Runnable {
                override fun run(){
                    showInfoMessage(2, true, "Listen & pick the right image")
                }
            },500)
            // The index moves before setupRoundOptions reads it, and the timer restarts from the
            // full limit for the new round.
            roundIndex ++
            countDownTimer.start()
            setupRoundOptions()
            // Started last, so when the sound thread wakes it reads the index that has already
            // been advanced.
            Thread { delayThenPlaySound() }.start()

        } else {

            // No round is left to answer: a tap on the last round's pictures scores nothing more.
            answerPending = true
            if ( ! fromCourse){
                showFinishedDialog()
            } else {

                // A course passes with at least three solved rounds, whatever the total. Example:
                // 5 rounds with 2 solved gives countCorrect 2, so coursePassed becomes false and
                // the panel offers a retry.
                coursePassed = true
                var countCorrect = 0
                for (rnd in rounds){
                    if (rnd.isSolved()){
                        countCorrect += 1
                    }
                }

                if (countCorrect <3 ){
                    coursePassed = false
                }
                showRoundResult(coursePassed)
            }
        }
    }

    /**
     * Shows the course result panel. A pass gets a cup, clapping, confetti and a CONTINUE button
     * that bounces in after 3 s; a fail gets a sad face, a fail sound and a Try again button.
     * onClick later picks the button's action from coursePassed, not from this text.
     */
    private fun showRoundResult( passed: Boolean){

        courseResultLayout.visibility = View.VISIBLE

        if (passed){

            loadResourceImageView(this,findViewById(R.id.imgCourseResult),R.drawable.wincup,200,200)
            // Kept invisible until the delayed bounce starts, so the button cannot be tapped
            // during the first 3 s.
            courseNextButton.visibility = View.INVISIBLE
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_green)
            courseNextButton.text = "CONTINUE"
            Handler().postDelayed(

                object :  Runnable {

                    override fun run(){

                        YoYo.with(Techniques.BounceInDown)
                            .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(1000)
                            .repeat(0)
                            .onStart {
                                courseNextButton.visibility=  View.VISIBLE
                            }
                            .playOn(courseNextButton)
                    }
                },3000
            )

            findViewById<TextView>(R.id.textLargeMsg).text = "WELL-DONE"
            findViewById<TextView>(R.id.textSmallMsg).text = ""
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46,198,70))
            mediaPlayer = MediaPlayer.create(this, R.raw.clapping)
            playAudioAsync(mediaPlayer)

            // setCourseProgress is called only when courseId is beyond the stored progress for
            // this level. Replaying a course at or below it skips the call.
            if ( level == 1 ){
                if ( courseId > Prefs.getLevelOneProgress(this)){
                    Prefs.setCourseProgress(this,1)
                }
            } else if ( level == 2 ){
                if ( courseId > Prefs.getLevelTwoProgress(this)){
                    Prefs.setCourseProgress(this,2)
                }
            }

            val vkonfetti  = findViewById<KonfettiView>(R.id.viewKonfetti)
            showConfettiRain(vkonfetti)

        } else {

            loadResourceImageView(this,findViewById(R.id.imgCourseResult),R.drawable.wrongface2,200,200)
            courseNextButton.setBackgroundResource(R.drawable.button_bgr_red)
            courseNextButton.text = "Try again"
            findViewById<TextView>(R.id.textLargeMsg).text = "FAIL"
            findViewById<TextView>(R.id.textSmallMsg).text = "You must complete at least 3 words. Come on!"
            findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215,20,27))
            mediaPlayer = MediaPlayer.create(this, R.raw.fail)
            playAudioAsync(mediaPlayer)
        }

        // The result image bounces in for both outcomes.
        YoYo.with(Techniques.BounceIn)
            .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById<View>(R.id.imgCourseResult))
    }

    /**
     * Loads the current round's four pictures, clears old highlights and tags, tags the correct
     * buttons "1" and animates the buttons in from alternating sides. It reads images[0] to
     * images[3], so every picker must hold at least four words.
     */
    private fun setupRoundOptions() {

        val images =  rounds[roundIndex].getWords()!!
        loadVocabImageButton(this,pic1Button , images[0].getImageName(),180,180)
        loadVocabImageButton(this,pic2Button , images[1].getImageName(),180,180)
        loadVocabImageButton(this,pic3Button , images[2].getImageName(),180,180)
        loadVocabImageButton(this,pic4Button , images[3].getImageName(),180,180)

        val buttons = listOf(pic1Button,pic2Button,pic3Button,pic4Button)

        //reset the backgrounds
        for (btn in buttons){
            // Clears the green or pink highlight left by the previous round's taps.
            btn.setBackgroundColor(Color.TRANSPARENT)
        }

        for (btn in buttons){
            // All tags are reset first, so a button that was correct last round is not still
            // marked.
            btn.setTag("0")
        }

        // mark the button that shows the target word
        val target =  rounds[roundIndex].getTarget()!!.getWord().lowercase(Locale.getDefault())
        // Names are compared lowercased. A padded pool can repeat a word, so every button showing
        // the target is tagged "1". If no name matches the target, no button is correct and only
        // the timer ends the round.
        for (i in 0..3){
            if (images[i].getWord().lowercase(Locale.getDefault()).equals(target, ignoreCase =true)){
                buttons[i].setTag("1")
            }
        }

        //display animation
        YoYo.with(Techniques.BounceInRight)
            .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .playOn(pic1Button)

        YoYo.with(Techniques.BounceInLeft)
            .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .playOn(pic2Button)

        YoYo.with(Techniques.BounceInRight)
            .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .playOn(pic3Button)

        YoYo.with(Techniques.BounceInLeft)
            .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .playOn(pic4Button)

    }

    /**
     * Replays the current round's word on demand. Any failure is swallowed, so a tap here never
     * ends the game.
     */
    fun imgListen_Click(v: View){

        try {
            mediaPlayer= MediaPlayer()
            val question : VocabWord = rounds[roundIndex].getTarget()!!
            playItem(this,question, null, mediaPlayer)
        } catch (ex: Exception) {
        }

    }

    /**
     * A tag of "1" marks a correct picture. A wrong tap is always accepted and only turns the
     * picture pink with a tone, so the player can keep trying until the timer ends.
     */
    fun imgPic_Click( v : View ){

        try {
            var correctAnswer =  v.tag.toString().equals("1",true)

            if (correctAnswer){
                // Stops a second correct tap, or a tap after the game has ended, from scoring
                // again.
                if (answerPending) return
                answerPending = true

                lionBaby.visibility = View.INVISIBLE
                lionBabyCheered.visibility = View.VISIBLE
                YoYo.with(Techniques.Swing)
                    .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(700)
                    .repeat(0)
                    .playOn(lionBabyCheered)
                v.setBackgroundColor(Color.rgb(181,255,190))

                var konfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
                showKonfettiCelebration(this,konfetti,v)
                mediaPlayer = MediaPlayer.create(this, R.raw.correct)
                playAudioAsync(mediaPlayer)
                // count the correct answer
                correctCount ++
                Prefs.addScore(this,3)
                // Each correct answer adds 3 both to the score in Prefs and to the shared counter.
                setCounter(getCounter() + 3)
                accumulateHours(this)
                // The success panel shows the target's description.
                showInfoMessage(0, true, rounds[roundIndex].getTarget()!!.getDescription())
                // save this word into the database
                if (! fromCourse) {
                    // The level key "6" must match the one used with loadWords in onCreate.
                    // Otherwise saved words would never be sorted last.
                    getDatabase()?.addWord(rounds[roundIndex].getTarget()!!, topic.lowercase(Locale.getDefault()), "6")
                } else {
                    // remember that we answered this question correctly
                    rounds[roundIndex].setSolved(true)
                }
                // Cancelled so the timer cannot advance the round during the 1.5 s pause;
                // delayThenAdvance advances it instead.
                countDownTimer.cancel()
                updateScore()
                Thread { delayThenAdvance() }.start()
            } else {
                // mark the wrong choice
                v.setBackgroundColor(Color.rgb(255, 198, 192))
                mediaPlayer = MediaPlayer.create(this, R.raw.piano_do)
                playAudioAsync(mediaPlayer)
            }
        } catch (ex: Exception) {
        }

    }

    /**
     * When show is true, slides the info panel in with a background chosen by infoType (0 success,
     * 1 wrong, 2 info). When show is false, slides it out and hides it once the animation ends. An
     * unknown infoType with show true sets the text and makes the panel visible, but returns
     * before any animation.
     */
    private fun showInfoMessage(infoType : Int, show : Boolean, info : String ){


        var animMessage : YoYo.AnimationComposer?




        if ( show ){

            infoText.text = info
            infoLayout.visibility =  View.VISIBLE

            when (infoType){

                0 -> { infoLayout.setBackgroundResource(R.drawable.success_pane) }
                1 -> { infoLayout.setBackgroundResource(R.drawable.wrong_pane) }
                2 -> { infoLayout.setBackgroundResource(R.drawable.info_pane)}
                else -> return
            }

             animMessage = YoYo.with(getEnterLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)


        } else {

            animMessage = YoYo.with(getExitLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT,YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
                .withListener(

                    object : Animator.AnimatorListener {

                        override fun onAnimationRepeat(animation: Animator) {       }
                        override fun onAnimationEnd(animation: Animator) {
                            // The hide is posted when the exit animation ends, so the panel slides
                            // out before it disappears.
                            Handler().post (HideInfoRunnable(this@GameMediumForm))
                        }
                        override fun onAnimationCancel(animation: Animator){   }
                        override fun onAnimationStart(animation: Animator)
                        {

                        }
                    }
            )

        }

        animMessage?.playOn(infoLayout)
    }

    /**
     * Reached only when an ad is loaded. Each callback clears the reference, so the same ad is not
     * shown twice.
     */
    private fun showInterstitialThenNext() {
        if (interstitialAd != null) {
            // The dismissal callback moves on to the next game, and so does a failure to show the
            // ad. The shown callback only clears the reference.
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    interstitialAd = null
                    startNextGame()
                }

                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    interstitialAd = null
                    startNextGame()
                }
            })
            interstitialAd?.show(this)
        }
    }

    /**
     * Called by the timer when a round runs out; it moves on the same way as after a correct
     * answer, but nothing is scored.
     */
    private fun advanceRound() {

        showNextRound()
    }

    /**
     * Shows the total kept in Prefs rather than this game's correctCount.
     */
    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    /**
     * Retries a failed course in place. New shuffles and new QuestionPicker objects drop the
     * solved flags of the failed attempt, while choicePool keeps any padding added in onCreate and
     * usesPaddedChoices keeps its value.
     */
    private fun restartGame() {

        // Reset state
        roundIndex = -1        // so first showNextRound() moves to 0
        correctCount = 0
        answerPending = false
        coursePassed = false

        // Stop current timer
        countDownTimer.cancel()

        // Reshuffle questions
        Collections.shuffle(questions)

        // Rebuild rounds from scratch with new random choices
        rounds.clear()
        // The pool is reshuffled before each pick, so the rounds differ from the failed attempt.
        var i = 0
        while (i < questions.size) {
            Collections.shuffle(choicePool)
            currentQuestion = questions[i]
            val r = QuestionPicker()
            if (fromCourse && usesPaddedChoices) {
                r.pickWordsUnfiltered(4,choicePool,currentQuestion)
            } else {
                r.pickWords(4, choicePool, currentQuestion)
            }
            rounds.add(r)
            i++
        }

        // Start first round
        showNextRound()
    }

    /**
     * Must run before the first showNextRound, which sets courseResultLayout's visibility. The
     * result button reports to onClick.
     */
    private fun initCourseResultViews() {

        courseResultLayout = findViewById(R.id.relCourseResult)
        courseResultLayout.visibility = View.INVISIBLE

        findViewById<TextView>(R.id.textLargeMsg).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.textSmallMsg).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        courseNextButton = findViewById(R.id.btnCourseNext)
        courseNextButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        courseNextButton.setOnClickListener(this)
    }

    /**
     * Shown at the end of a topic game. YES closes this game and opens the hard level for the same
     * topic; NO just closes it.
     */
    private fun showFinishedDialog() {

        val mediumLevelDialog = showCustomDialog(this, "English 4 kids", "You've finished this test.\nWould you like to test the next level?", 160)

        val btn_yes = mediumLevelDialog.findViewById<Button>(R.id.btnYES)
        btn_yes.setOnClickListener {
            openHardLevelIntent()
            mediumLevelDialog.dismiss()
        }

        val btn_No = mediumLevelDialog.findViewById<Button>(R.id.btnNO)
        btn_No.setOnClickListener {
            mediumLevelDialog.dismiss()
            exitForm()
        }
    }

    /**
     * Passes the topic under the same "Topic" key this activity reads. The start still goes ahead
     * after finish(), because finish() only marks the activity to close.
     */
    private fun openHardLevelIntent(){

        finish()
        val intent = Intent(this, GameHardForm::class.java )
        intent.putExtra("Topic",topic)
        startActivity(intent)
    }

    override fun onBackPressed(){
        exitForm()
    }

    /**
     * Both back controls leave the game. The result button moves on after a pass, through the
     * interstitial when one is loaded, or replays the course after a fail.
     */
    override fun onClick(v:View) {

        when (v.id) {
            R.id.relBack -> {
                exitForm()
            }
            R.id.backbutton -> {
                exitForm()
            }
            R.id.btnCourseNext -> {
                if (coursePassed) {
                    if (interstitialAd != null) {
                        showInterstitialThenNext()
                    } else {
                        startNextGame()
                    }
                } else {
                    restartGame()
                }
            }
        }
    }

    /**
     * The extras must hold "level". Course mode also needs "course_id" and "course_title", and
     * topic mode needs "Topic"; otherwise the !! calls throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_game_medium)

        level = intent.extras!!.getInt("level")
        topic = ""
        // Without this key the game runs in topic mode.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topic = intent.extras!!.getString("Topic")!!
        }

        // Replaces the default before RoundTimer is built below, so every round lasts 120 s.
        timeLimitMs  = 120000

        initDatabase(this)
        scoreText = findViewById<TextView>(R.id.score)
        scoreText.typeface =  FontLoader.load("fonts/Dosis-Bold.ttf", this)
        infoText = findViewById(R.id.txtInfo1)
        infoText.typeface =  FontLoader.load("fonts/Dosis-Bold.ttf", this)
        listenButton  = findViewById(R.id.imgListen)
        pic1Button =  findViewById(R.id.imgPic1)
        pic2Button =  findViewById(R.id.imgPic2)
        pic3Button  = findViewById(R.id.imgPic3)
        pic4Button = findViewById(R.id.imgPic4)
        timerBar =   findViewById(R.id.progressBar)
        infoLayout = findViewById<RelativeLayout>(R.id.relInfo)
        lionBaby =  findViewById(R.id.imgLionBaby)
        loadResourceImageView(this,lionBaby,R.drawable.lion_baby,200,200)
        lionBabyCheered =  findViewById(R.id.imgLionBaby2)
        loadResourceImageView(this,lionBabyCheered,R.drawable.lion_baby_2,200,200)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<TextView>(R.id.form_title).typeface = FontLoader.load("fonts/Dosis-Bold.ttf",this)
        // Topic mode shows the Topic enum's display name, so topic must be one of its names unless
        // it is "-". Course mode shows the course title.
        findViewById<TextView>(R.id.form_title).text =
            if ( ! fromCourse) {
                if (!topic.equals("-", ignoreCase = true)) {
                    (Topic.valueOf(topic)).getDisplayName()
                } else {
                    "Medium"
                }
            } else {
                intent.extras!!.getString("course_title")
            }


        listenButton.setOnClickListener {  imgListen_Click(it) }
        pic1Button.setOnClickListener { imgPic_Click(it) }
        pic2Button.setOnClickListener { imgPic_Click(it) }
        pic3Button.setOnClickListener { imgPic_Click(it)}
        pic4Button.setOnClickListener { imgPic_Click(it) }

        // All views and listeners must be set up before showNextRound runs at the end of onCreate.
        initCourseResultViews()
        // State
        roundIndex = -1        // so first showNextRound() moves to 0
        correctCount = 0
        answerPending = false
        coursePassed = false

        // Build question list either from a topic or a course
        if (! fromCourse) {
            questions = wordsForTopic(this, topic)
            choicePool = wordsForTopic(this,topic)
        } else {
            questions = loadCourseWords(this, courseId)
            choicePool = loadCourseWords(this,courseId)
            questions = loadCourseWords(this, courseId)
            choicePool = loadCourseWords(this,courseId)
            // if there are fewer than 4 words available
            // then re-use the same words several times
            usesPaddedChoices = false
            // Course pools smaller than four are topped up by cycling through questions. Example:
            // with words [a, b], additionsNeeded is 2 and the pool becomes [a, b, a, b]. A single
            // word [a] becomes [a, a, a, a]. A course with no words has nothing to repeat: it gets
            // no rounds and ends at once.
            if (choicePool.size in 1..3) {
                var additionsNeeded : Int  = 4 - choicePool.size
                var idx = 0
                while ( additionsNeeded > 0){
                    val word = questions[idx]
                    choicePool.add( word)
                    idx++
                    if ( idx >=  questions.size) {
                        idx = 0
                    }
                    additionsNeeded --
                }
                usesPaddedChoices = true
            }
        }
        // Build rounds
        rounds = ArrayList<QuestionPicker>()

        // Shuffled before the saved-word reordering, so that reordering starts from a random
        // order.
        Collections.shuffle(questions);

        // reorder the questions using the words already saved for this topic
        if (! fromCourse){
           // If the database or loadWords fails, the shuffled order is kept.
           try {
              questions = sortPassedWordsLast(getDatabase()!!.loadWords(topic.trim().lowercase(Locale.getDefault()),"6"), questions)
           } catch (ex:Exception){
           }
        }

        // Now go through the words and build questions
        var i = 0
        // One round per question, in question order. The pool is shuffled before each pick, so the
        // other pictures vary from round to round.
        while ( i  <   questions.size ){
            Collections.shuffle(choicePool)
            currentQuestion = questions[i]
            var r = QuestionPicker()
            if (fromCourse && usesPaddedChoices) {
                r.pickWordsUnfiltered(4, choicePool, currentQuestion)
            } else {
                r.pickWords(4, choicePool, currentQuestion)
            }
            rounds.add(r)
            i++
        }

        // Built after timerBar is found, because RoundTimer's init writes to it. showNextRound
        // below starts it.
        countDownTimer = RoundTimer(timeLimitMs.toLong(),tickIntervalMs.toLong())
        updateScore()
        showNextRound()

        // Ads are requested only when Prefs.getAdsRemoved returns 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadBannerAd()
            loadInterstitialAd()
        }
    }

    /**
     * If onCreate stopped before countDownTimer was assigned, reading it throws and the catch
     * absorbs the error.
     */
    override fun onDestroy(){
        super.onDestroy()
        try {
            if ( adView != null){
                adView!!.destroy()
            }
            countDownTimer.cancel()
        } catch (ex: Exception){
        }
    }

    override fun onPause(){
        if (adView != null){
            adView!!.pause()
        }
        // The round's countdown stops while the game is away; onResume starts it again from the
        // full time, unless the round is already answered.
        countDownTimer.cancel()
        super.onPause()
    }

    /**
     * Cancelled first so the restart begins from the full limit. The timer stays stopped while an
     * answer is pending, so a timeout cannot interrupt the 1.5 s pause or the end-of-game screen.
     */
    override fun onResume() {
        super.onResume()
        adView?.resume()
        countDownTimer.cancel()
        if (!answerPending) countDownTimer.start()
    }

    /**
     * A nested class that holds the form as an explicit field; it only hides the info panel.
     */
    private class HideInfoRunnable(private val form : GameMediumForm) : Runnable {

        override fun run(){
            form.infoLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Drives the progress bar for one round and ends the round when time runs out. Example: with
     * 120000 ms and 100 ms ticks, the bar's max is 120000 and it reads 45000 when 45 s remain.
     */
    private inner class RoundTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        init {

            timerBar.max= millisInFuture.toInt()
            timerBar.progress = millisInFuture.toInt()

        }

        /**
         * Skipped while the activity is finishing, so no new round starts on a screen that is
         * closing.
         */
        override fun onFinish() {

            try {
                if ( ! isFinishing ){
                    timerBar.progress = 0
                    if (!answered) {
                        // time is up - move on to the next round
                        advanceRound()
                    }
                }
            } catch (ex: Exception){
            }
        }
        override fun onTick(millisUntilFinished: Long) {
            timerBar.progress = millisUntilFinished.toInt()
        }

    }

}
