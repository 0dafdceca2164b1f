/*
 * Runs a compound-word quiz: a shuffled list of compound words is loaded once, and each word
 * becomes a three-step puzzle in which the child picks, from four picture buttons, first the first
 * part and then the second part, after which the joined word, its picture and confetti appear.
 * State flows through stepIndex (0, 1, 2) and the answered flag: checkAnswer advances stepIndex
 * and updateStepView redraws from it, while nextQuestion moves currentIndex and showQuestion
 * resets the per-word state. After the last word the same Next button turns into a Back button,
 * guarded by the finished flag. A banner ad is loaded only when the stored ads-removed value is 0,
 * and it is paused, resumed and destroyed with the activity.
 */
package com.ixtebex.italianforkid.funnyui

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.language.CompoundWord
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.adaptiveBannerSize
import app.vocab.loadCompoundWords
import app.vocab.loadVocabImageButton
import app.vocab.playAudio
import app.vocab.showConfettiShortRain
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import nl.dionsegijn.konfetti.KonfettiView
import java.util.Collections

class CompoundWordForm : AppCompatActivity(), View.OnClickListener {

    // ---------------------------
// Fields
// ---------------------------
    private lateinit var txtCompoundWord: TextView
    private lateinit var txtCompoundWordFinal: TextView
    private lateinit var imgPic1: ImageButton
    private lateinit var imgPic2: ImageButton
    private lateinit var imgPic3: ImageButton
    private lateinit var imgPic4: ImageButton
    private lateinit var imgCompound: ImageButton
    private lateinit var btnNext: Button
    private lateinit var relCompound: RelativeLayout
    /**
     * Filled by shuffleWords before showQuestion runs; every later access uses !! and relies on
     * onCreate having already loaded it.
     */
    private var wordSets: ArrayList<CompoundWord>? = null

    /**
     * Index into wordSets of the word on screen; it only moves forward, from 0 to size - 1.
     */
    private var currentIndex = 0
    /**
     * Set once both parts of the current word are found; checkAnswer ignores further picture taps
     * until showQuestion clears it.
     */
    private var answered = false
    /**
     * Set by showFinalScreen so that btnNext closes the screen instead of loading another word.
     */
    private var finished = false
    /**
     * Which part the child is looking for: 0 for the first part, 1 for the second, 2 once the word
     * is complete.
     */
    private var stepIndex = 0
    /**
     * Correct texts of the two parts, captured in showQuestion before the parts list is shuffled.
     */
    private lateinit var part1: String
    private lateinit var part2: String
    /**
     * Replaced with a new MediaPlayer on each playback, from checkAnswer or from the compound
     * picture button.
     */
    private lateinit var player: MediaPlayer
    private var adView: AdView? = null

    // ---------------------------
// Lifecycle
// ---------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_compound_words)

        // Setup title font
        val formTitle: TextView = findViewById(R.id.form_title)
        formTitle.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        // Back button
        val btnBack: ImageButton = findViewById(R.id.backbutton)
        btnBack.setOnClickListener(this)
        val relBack: RelativeLayout = findViewById(R.id.relBack)
        relBack.setOnClickListener(this)

        // TextViews
        txtCompoundWord = findViewById(R.id.txtCompound)
        txtCompoundWord.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        txtCompoundWordFinal = findViewById(R.id.txtCompoundWord)
        txtCompoundWordFinal.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        // Images/buttons
        imgPic1 = findViewById(R.id.imgPic1)
        imgPic2 = findViewById(R.id.imgPic2)
        imgPic3 = findViewById(R.id.imgPic3)
        imgPic4 = findViewById(R.id.imgPic4)
        imgCompound = findViewById(R.id.btnCompound)

        imgCompound.setOnClickListener(this)

        btnNext = findViewById(R.id.btnNext)

        // Click listeners
        imgPic1.setOnClickListener(this)
        imgPic2.setOnClickListener(this)
        imgPic3.setOnClickListener(this)
        imgPic4.setOnClickListener(this)
        btnNext.setOnClickListener(this)

        relCompound = findViewById(R.id.relCompound)

        // Initialize score and game
        updateScore()
        // The list must be loaded before showQuestion, which reads wordSets[currentIndex] with !!.
        shuffleWords()   // shuffle once here
        showQuestion()

        // Load ad if needed
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Any exception thrown while resuming the banner is discarded, so onResume always
        // completes.
        try {
            adView?.resume()
        } catch (ex: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    // ---------------------------
// Banner Ad
// ---------------------------
    private fun loadAd() {
        try {
            val container = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            })
            // The banner is made visible before loading; the listener hides it again if no ad
            // arrives.
            adView!!.visibility = View.VISIBLE
            container.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (ncd: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (ex: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    private fun shuffleWords() {
        // Loads the compound words from data/compoundwords.txt
        wordSets = loadCompoundWords(this)
        // Shuffles in place, so the word order differs on each opening of the screen; the index
        // restarts at 0.
        Collections.shuffle(wordSets!!)
        currentIndex = 0
    }

    // ---------------------------
// Game Logic
// ---------------------------
    private fun showQuestion() {
        // clear previous state
        imgPic1.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        imgPic2.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        imgPic3.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        imgPic4.setBackgroundColor(android.graphics.Color.TRANSPARENT)

        answered = false
        btnNext.visibility = View.INVISIBLE
        stepIndex = 0

        // The answers are read before the shuffle below: parts[0] and parts[1] of the loaded word
        // are taken as the first and second part. The remaining entries only act as wrong choices.
        // Since indexes 0 to 3 are used, each word needs at least four parts.
        val word = wordSets!![currentIndex]
        part1 = word.parts[0].text
        part2 = word.parts[1].text

        // shuffle parts
        Collections.shuffle(word.parts)

        // load images
        loadVocabImageButton(this, imgPic1, word.parts[0].image, 150, 150)
        loadVocabImageButton(this, imgPic2, word.parts[1].image, 150, 150)
        loadVocabImageButton(this, imgPic3, word.parts[2].image, 150, 150)
        loadVocabImageButton(this, imgPic4, word.parts[3].image, 150, 150)

        // save text for checking
        imgPic1.tag = word.parts[0].text
        imgPic2.tag = word.parts[1].text
        imgPic3.tag = word.parts[2].text
        imgPic4.tag = word.parts[3].text

        // stepIndex was reset to 0 above, so this shows the first part's text.
        updateStepView()
    }

    private fun updateScore() {
        val txtScore: TextView = findViewById(R.id.score)
        txtScore.text = Prefs.getScore(this).toString()
    }

    private fun nextQuestion() {
        // For a list of 10 words, indexes 0 through 8 advance to the next word; at index 9 the
        // final screen is shown instead.
        if (currentIndex < wordSets!!.size - 1) {
            currentIndex++
            showQuestion()
        } else {
            // End of quiz → show congratulation
            showFinalScreen()
        }
    }

    private fun showFinalScreen() {
        // btnNext is already visible here, because Next only appears after the last word was
        // answered; only its label changes.
        txtCompoundWord.visibility = View.VISIBLE
        relCompound.visibility = View.INVISIBLE
        finished = true;
        txtCompoundWord.text = "GOOD JOB!\nYou've completed all quizzes."
        btnNext.setText("BACK")
        imgPic1.visibility = View.INVISIBLE
        imgPic2.visibility = View.INVISIBLE
        imgPic3.visibility = View.INVISIBLE
        imgPic4.visibility = View.INVISIBLE
    }

    private fun updateStepView() {
        // Redraws the prompt for the current stepIndex; any other value leaves the views as they
        // are.
        when (stepIndex) {
            0 -> {
                // Step 0: show first part
                txtCompoundWord.visibility = View.VISIBLE
                relCompound.visibility = View.INVISIBLE
                txtCompoundWord.text = part1
            }

            1 -> {
                // Step 1: show second part + animation
                val animTech = Techniques.RollIn
                // Reached after the first part was picked; the text now names the part still to be
                // found.
                txtCompoundWord.visibility = View.VISIBLE
                relCompound.visibility = View.INVISIBLE
                txtCompoundWord.text = part2
                val animation = YoYo.with(animTech)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(2000)
                    .repeat(0)
                animation.playOn(txtCompoundWord)
            }

            2 -> {
                // Step 2: show combined word + image
                txtCompoundWord.visibility = View.INVISIBLE
                relCompound.visibility = View.VISIBLE
                // The joined word is plain concatenation with no separator: parts A and B give AB.
                txtCompoundWordFinal.text = part1 + part2
                loadVocabImageButton(this,imgCompound, wordSets!![currentIndex].image, 160, 160)

                val animTech = Techniques.BounceInDown
                val animation = YoYo.with(animTech)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                animation.playOn(imgCompound)

                val viewKonfetti: KonfettiView = findViewById(R.id.viewKonfetti)
                showConfettiShortRain(viewKonfetti )
            }
        }
    }

    private fun checkAnswer(clickedButton: ImageButton) {
        // Once both parts are found, extra picture taps are ignored until the next word is shown.
        if (answered) return

        val chosen = clickedButton.tag.toString()
        // At step 2 answered is already true and the method has returned, so the empty string is
        // never compared.
        val correctPart = when (stepIndex) {
            0 -> part1
            1 -> part2
            else -> ""
        }

        // If user clicks the same part again in step 1 → ignore
        if (stepIndex == 1 && chosen == part1) {
            return
        }

        // Matching ignores case, so a tag of Sole matches a part1 of sole.
        if (chosen.equals(correctPart, ignoreCase = true)) {
            // Correct
            if(stepIndex == 1) {
                answered = true
                btnNext.visibility = View.VISIBLE
                Prefs.addScore(this, 1)
                updateScore()

                // Play the compound word's sound once both parts are found
                player = MediaPlayer()
                val soundName: String = wordSets!![currentIndex].sound
                playAudio(this, soundName, player)
            }

            // Green marks a correct pick and red a wrong one; showQuestion resets all four buttons
            // to transparent for the next word.
            clickedButton.setBackgroundColor(android.graphics.Color.parseColor("#99F7A9"))
            // Goes from 0 to 1 after the first part and from 1 to 2 after the second, where
            // updateStepView shows the joined word.
            stepIndex++
            updateStepView()
        } else {
            // Wrong
            clickedButton.setBackgroundColor(android.graphics.Color.parseColor("#F79178"))
        }
    }

    // ---------------------------
// Click Handler
// ---------------------------
    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> {
                closeScreen()
                return
            }
            R.id.btnCompound -> {
                // Replays the compound word's sound when its picture is tapped.
                player = MediaPlayer()
                val soundName: String = wordSets!![currentIndex].sound
                playAudio(this, soundName, player)
            }
            R.id.btnNext -> {
                // Before the final screen, Next advances to the following word; afterwards it
                // closes the activity.
                if (!finished) nextQuestion()
                else {
                    finish();
                    return}
            }
            R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4 -> checkAnswer(v as ImageButton)
        }
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * System back, the toolbar back button and its surrounding layout all close this screen the
     * same way.
     */
    override fun onBackPressed() {
        closeScreen()
    }


}
