/*
 * Runs an odd-one-out quiz over the words of one topic: five word buttons are shown, one of them
 * is the answer, and the user taps to pick it. onCreate reads the topic from the launching intent,
 * loads that topic's questions, shows the score and the first round, and requests a banner only
 * while ads have not been removed. Control then loops between showQuestion, which fills and
 * enables the buttons, and answer_click, which scores the tap, locks the buttons and shows the
 * next button that starts another round. currentItem links the two: it is set when a round is
 * built and compared when an answer arrives.
 */
package com.ixtebex.italianforkid.funnyui

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.util.Collections

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.TopicQuestion
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.getCounter
import app.vocab.pickRandomWord
import app.vocab.playAudioAsync
import app.vocab.setCounter
import app.vocab.wordsForTopic

class OddOneOutForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var topic: String
    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    private lateinit var optionButton1: Button
    private lateinit var optionButton2: Button
    private lateinit var optionButton3: Button
    private lateinit var optionButton4: Button
    private lateinit var optionButton5: Button
    private lateinit var nextButton: Button

    private lateinit var questions: ArrayList<TopicQuestion>
    private lateinit var player: MediaPlayer
    private var adView: AdView? = null
    private lateinit var currentItem: TopicQuestion
    private var correctCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_odd_one_out)

        // The launching intent must carry a "Topic" string. Without the extras or the key, the !!
        // operators throw and the activity fails to start.
        topic = intent.extras!!.getString("Topic")!!

        scoreText = findViewById<TextView>(R.id.score)
        scoreText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        infoText = findViewById<TextView>(R.id.txtInfo)
        infoText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        optionButton1 = findViewById<Button>(R.id.cmdVocab1)
        optionButton1.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        optionButton2 = findViewById<Button>(R.id.cmdVocab2)
        optionButton2.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        optionButton3 = findViewById<Button>(R.id.cmdVocab3)
        optionButton3.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        optionButton4 = findViewById<Button>(R.id.cmdVocab4)
        optionButton4.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        optionButton5 = findViewById<Button>(R.id.cmdVocab5)
        optionButton5.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        nextButton = findViewById<Button>(R.id.cmdNext)
        nextButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        optionButton1.setOnClickListener(this)
        optionButton2.setOnClickListener(this)
        optionButton3.setOnClickListener(this)
        optionButton4.setOnClickListener(this)
        optionButton5.setOnClickListener(this)
        nextButton.setOnClickListener(this)

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        val formTitle = findViewById<TextView>(R.id.form_title)
        formTitle.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        // The value "-" in any case gives a generic title. Every other value must be the exact
        // name of a Topic constant, because Enum.valueOf throws IllegalArgumentException
        // otherwise.
        formTitle.text = if (!topic.equals("-", ignoreCase = true)) Topic.valueOf(topic).displayName else "Odd one out"

        questions = wordsForTopic(this, topic)
        updateScore()
        showQuestion()

        // The banner is requested only while the ads-removed flag is 0.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    override fun onDestroy() {
        // The null-safe calls here and in onPause and onResume do nothing when loadAd was skipped
        // or failed before it created the view.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    private fun loadAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            // The unit id and listener are set before the view joins the container. The size is
            // set before loadAd, because an AdView needs both before a request is made.
            adView = AdView(this)
            adView!!.apply {
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }
                }
                visibility = View.VISIBLE
            }
            adContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView!!.adSize = adaptiveBannerSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun showQuestion() {
        val options = ArrayList<TopicQuestion>()
        val sourceList: ArrayList<TopicQuestion>
        try {
            sourceList = questions
            // sourceList is the same list as questions, so this shuffle reorders questions in
            // place and each round takes a fresh random four from the front.
            Collections.shuffle(sourceList)
            enableOptions()
            resetOptionBackgrounds()
            nextButton.visibility = View.INVISIBLE

            // These indexes need at least four questions. With fewer, the exception is swallowed,
            // the buttons keep their previous text and are disabled, as no answer was picked.
            options.add(sourceList[0].duplicate())
            options.add(sourceList[1].duplicate())
            options.add(sourceList[2].duplicate())
            options.add(sourceList[3].duplicate())

            // pickRandomWord receives the four chosen options, and its result becomes the answer.
            // A null result throws at !! and lands in the catch below, which leaves the buttons
            // disabled.
            val question = pickRandomWord(this, topic, options)!!
            currentItem = question
            options.add(question)

            // Before this shuffle the answer sits at index 4; shuffling spreads it over the five
            // buttons instead of always the fifth.
            Collections.shuffle(options)
            optionButton1.text = options[0].getWord()
            optionButton2.text = options[1].getWord()
            optionButton3.text = options[2].getWord()
            optionButton4.text = options[3].getWord()
            optionButton5.text = options[4].getWord()
        } catch (e: Exception) {
            // eccezione ignorata
            disableOptions()
        }
    }

    private fun enableOptions() {
        optionButton1.isEnabled = true
        optionButton2.isEnabled = true
        optionButton3.isEnabled = true
        optionButton4.isEnabled = true
        optionButton5.isEnabled = true
    }

    private fun disableOptions() {
        optionButton1.isEnabled = false
        optionButton2.isEnabled = false
        optionButton3.isEnabled = false
        optionButton4.isEnabled = false
        optionButton5.isEnabled = false
    }

    private fun resetOptionBackgrounds() {
        optionButton1.setBackgroundResource(R.drawable.bluebutton)
        optionButton2.setBackgroundResource(R.drawable.bluebutton)
        optionButton3.setBackgroundResource(R.drawable.bluebutton)
        optionButton4.setBackgroundResource(R.drawable.bluebutton)
        optionButton5.setBackgroundResource(R.drawable.bluebutton)
    }

    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    fun answer_click(view: View) {
        val chosen = (view as Button).text.toString()
        // The match is by displayed text, ignoring case, so any button whose word equals the
        // answer's word counts as correct.
        val isCorrect = chosen.equals(currentItem.getWord(), ignoreCase = true)
        if (isCorrect) {
            player = MediaPlayer.create(this, R.raw.correct)
            playAudioAsync(player)
            view.setBackgroundResource(R.drawable.greenbutton)
            // A correct pick adds 3 to both the stored score and the counter, so two correct
            // answers raise the shown score by 6.
            correctCount++
            Prefs.addScore(this, 3)
            setCounter(getCounter() + 3)
            accumulateHours(this)
        } else {
            player = MediaPlayer.create(this, R.raw.wrong)
            playAudioAsync(player)
            view.setBackgroundResource(R.drawable.redbutton)
        }
        // Both outcomes end the round the same way: the label is refreshed, all five options are
        // locked so only one answer counts per round, and the next button appears.
        updateScore()
        disableOptions()
        nextButton.visibility = View.VISIBLE
    }

    fun next_click(view: View) {
        // showQuestion hides this button again until the next answer is given.
        showQuestion()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cmdVocab1,
            R.id.cmdVocab2,
            R.id.cmdVocab3,
            R.id.cmdVocab4,
            R.id.cmdVocab5 -> answer_click(v)

            R.id.cmdNext -> next_click(v)

            R.id.backbutton,
            R.id.relBack -> exitForm()
        }
    }

    override fun onBackPressed() {
        exitForm()
    }

    private fun exitForm() {
        finish()
    }
}
