/*
 * Runs a six-card picture matching game for one topic. Each round shuffles the topic's words,
 * keeps three of them plus a copy of each, and tags the six picture buttons with these cards. A
 * tap plays the card's audio and selects it; on the second selection the two cards' words are
 * compared, and a match marks both matched and shows their pictures with confetti. After the third
 * match a delayed call awards three points and shows the completion overlay, whose next-word
 * button starts a fresh round. All game state lives in the counters and card fields, and
 * resetCardStates reads each button's tag, so setupRound must tag the buttons before it calls it.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixtebex.italianforkid.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.util.Locale

import nl.dionsegijn.konfetti.KonfettiView

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import com.bumptech.glide.request.RequestOptions
import app.vocab.Topic
import app.vocab.TopicQuestion
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.getCounter
import app.vocab.getEnterLeftAnimation
import app.vocab.getEnterRightAnimation
import app.vocab.loadResourceImageButton
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageSized
import app.vocab.playAudioAsync
import app.vocab.playItem
import app.vocab.setCounter
import app.vocab.showKonfettiCustom
import app.vocab.wordsForTopic

/**
 * Activity that hosts the game and is itself the click listener for the back, relBack and
 * next-word views registered in onCreate; the picture and restart buttons use lambdas instead.
 */
class MatchGameForm : AppCompatActivity(), View.OnClickListener {
    private var adView: AdView? = null
    /**
     * Reassigned to a new MediaPlayer on every card tap and again when a round is completed.
     */
    private lateinit var player: MediaPlayer

    private lateinit var topicStr: String
    /**
     * Holds the six cards of the current round after setupRound trims the list; at setup, index i
     * is the tag of picture button i + 1.
     */
    private var wordCards: ArrayList<TopicQuestion>? = null
    /**
     * The first and second selections of the current attempt; both are set back to null after
     * every comparison.
     */
    private var firstCard: TopicQuestion? = null
    private var secondCard: TopicQuestion? = null

    /**
     * Number of cards selected in the current attempt, from 0 to 2.
     */
    private var selectedCount: Int = 0
    /**
     * Pairs found this round; reaching 3 schedules onWordCompleted and stops further selections.
     */
    private var matchedCount: Int = 0
    /**
     * Incremented on each second selection and reset to 0 by setupRound.
     */
    private var pairCount: Int = 0
    /**
     * Button of the first selection, used after a match to mark its card matched and load its
     * picture; it is not cleared after a comparison.
     */
    private var firstButton: ImageButton? = null

    private lateinit var scoreText: TextView
    private lateinit var feedbackText: TextView
    private lateinit var restartButton: ImageButton
    private lateinit var pictureButton1: ImageButton
    private lateinit var pictureButton2: ImageButton
    private lateinit var pictureButton3: ImageButton
    private lateinit var pictureButton4: ImageButton
    private lateinit var pictureButton5: ImageButton
    private lateinit var pictureButton6: ImageButton
    private lateinit var overlay: RelativeLayout
    private lateinit var starIcon: ImageView

    /**
     * Loads a drawable into the view with the loading drawable as placeholder and error image;
     * width and height both 0 skip the size override, otherwise the image is resized to width ×
     * height. A null view or any load failure ends in the empty catch.
     */
    private fun loadImage(iv: ImageView?, resId: Int, width: Int, height: Int) {
        try {
            val rm = RequestManagers.with(this)
            val request = if (width == 0 && height == 0) {
                rm.load(resId).apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading))
            } else {
                rm.load(resId).apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(width, height))
            }
            request.into(iv!!)
        } catch (e: Exception) {
        }
    }

    /**
     * Runs 3000 ms after the third match: it hides the card grid, plays the completion sound, adds
     * 3 points, shows all six buttons, animates the texts and then shows the overlay. For example,
     * a stored score of 10 becomes 13 and is shown at once by updateScore.
     */
    private fun onWordCompleted() {
        findViewById<View>(R.id.cardView).visibility = View.INVISIBLE
        player = MediaPlayer.create(this, R.raw.worddone)
        player.playAudioAsync()

        val bonusText = findViewById<TextView>(R.id.bonusText)
        bonusText.text = "+3"

        Prefs.addScore(this, 3)
        // The counter is separate from the Prefs score, and both grow by the same 3 points.
        setCounter(getCounter() + 3)
        accumulateHours(this)
        updateScore()

        feedbackText.text = "COMPLETED"
        pictureButton1.visibility = View.VISIBLE
        pictureButton2.visibility = View.VISIBLE
        pictureButton3.visibility = View.VISIBLE
        pictureButton4.visibility = View.VISIBLE
        pictureButton5.visibility = View.VISIBLE
        pictureButton6.visibility = View.VISIBLE

        try {
            // The container is hidden first so it only reappears once the coin animation starts,
            // through CoinBonusAnimListener.
            findViewById<View>(R.id.coinbonusContainer).visibility = View.INVISIBLE
            YoYo.with(getEnterLeftAnimation())
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700L)
                .repeat(0)
                .playOn(findViewById<View>(R.id.correctText))

            // Starts the coin animation 500 ms after the correct-text animation begins, on the
            // looper of the calling thread.
            Handler().postDelayed({ playCoinBonusAnimation(this) }, 500)
        } catch (e: Exception) {
        }

        rotateStarAndRaiseBonus()
        overlay.visibility = View.VISIBLE
    }

    private fun playCoinBonusAnimation(form: MatchGameForm) {
        YoYo.with(getEnterRightAnimation())
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500L)
            .repeat(0)
            .withListener(CoinBonusAnimListener(form))
            .playOn(form.findViewById(R.id.coinbonusContainer))
    }

    /**
     * Reacts only to the animation start: it posts ShowCoinBonusRunnable so the hidden coin
     * container becomes visible as it slides in.
     */
    private class CoinBonusAnimListener(private val form: MatchGameForm) : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {
            Handler().post(ShowCoinBonusRunnable(form))
        }
    }

    private class ShowCoinBonusRunnable(private val form: MatchGameForm) : Runnable {
        override fun run() {
            form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the score stored in Prefs, so it stays in step with Prefs.addScore.
     */
    private fun updateScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    /**
     * Starts a round. For example, eight words shuffled to [a,b,c,d,e,f,g,h] become
     * [a,b,c,a',b',c',g,h], are trimmed to six and shuffled again. The topic must give at least
     * six words, or the set calls below throw IndexOutOfBoundsException.
     */
    private fun setupRound(c: Context) {
        findViewById<View>(R.id.cardView).visibility = View.VISIBLE
        overlay.visibility = View.INVISIBLE

        selectedCount = 0
        matchedCount = 0
        pairCount = 0
        restartButton.visibility = View.INVISIBLE

        wordCards = wordsForTopic(c, topicStr)
        java.util.Collections.shuffle(wordCards!!)

        // The first three words are copied into slots 3-5 to form pairs; only those six cards are kept.
        wordCards!!.set(3, wordCards!![0].duplicate())
        wordCards!!.set(4, wordCards!![1].duplicate())
        wordCards!!.set(5, wordCards!![2].duplicate())

        // dropLast(size - 6) keeps the first six entries; with exactly six words it drops nothing.
        wordCards = wordCards!!.dropLast(wordCards!!.size - 6) as? ArrayList<TopicQuestion>
        // The second shuffle mixes originals and copies, so the pairs do not sit in fixed
        // positions.
        java.util.Collections.shuffle(wordCards!!)

        feedbackText.text = "Tap to hear"

        // The tags bind each button to its card; imgPic_Click and resetCardStates read them back
        // with a cast.
        pictureButton1.tag = wordCards!![0]
        pictureButton2.tag = wordCards!![1]
        pictureButton3.tag = wordCards!![2]
        pictureButton4.tag = wordCards!![3]
        pictureButton5.tag = wordCards!![4]
        pictureButton6.tag = wordCards!![5]

        resetCardStates()
    }

    /**
     * Creates a banner, adds it to the ad container, sets an adaptive size and requests an ad.
     * NoClassDefFoundError is caught on its own because it is an Error, not an Exception.
     */
    private fun loadAdBanner() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object : AdListener() {
                // The banner is hidden when this callback runs and shown when onAdLoaded runs.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            // The banner starts visible; the listener hides it again if the load fails.
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Every tap shakes the button and plays the card's audio, even on matched cards, which then
     * return with no further effect. Example: tap card A, so selectedCount becomes 1 and firstCard
     * is A; tap its copy A', whose word is equal, so matchedCount becomes 1 and both show their
     * pictures.
     */
    fun imgPic_Click(v: View) {
        YoYo.with(Techniques.Shake)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(800L)
            .repeat(0)
            .playOn(v)

        val myCard = v.tag as TopicQuestion
        player = MediaPlayer()
        playItem(this, myCard, null, player)

        if (myCard.isMatched()) return

        // Tapping an already selected card does nothing more, and once three pairs are found
        // further taps only shake and play sound.
        if (!myCard.isSelected() && matchedCount < 3) {
            feedbackText.text = ""

            if (selectedCount < 2) {
                selectedCount++
                val btn = v as ImageButton
                // Shows the selected face on the tapped button.
                loadResourceImageButton(this, btn, R.drawable.selecteditem2, 150, 150)

                if (selectedCount == 1) {
                    firstCard = myCard
                    firstButton = btn
                    myCard.setSelected(true)
                } else {
                    secondCard = myCard
                    myCard.setSelected(true)
                    pairCount++
                }

                if (selectedCount == 2) {
                    // Cards match when their words are equal ignoring case, not when they are the
                    // same object.
                    val isMatch = firstCard!!.getWord().lowercase(Locale.getDefault())
                        .equals(secondCard!!.getWord().lowercase(Locale.getDefault()), ignoreCase = true)

                    if (isMatch) {
                        matchedCount++
                        resetCardStates()
                        selectedCount = 0
                        firstCard = null
                        secondCard = null
                        feedbackText.text = "COMPLETED"

                        (v.tag as TopicQuestion).setMatched(true)
                        (firstButton!!.tag as TopicQuestion).setMatched(true)

                        // v is the button of the second selection and firstButton that of the
                        // first.
                        loadVocabImageSized(this, v, (v.tag as TopicQuestion).getImageName(), 200, 200)
                        loadVocabImageSized(this, firstButton!!, (firstButton!!.tag as TopicQuestion).getImageName(), 200, 200)

                        showKonfettiCustom(this, findViewById<KonfettiView>(R.id.viewKonfetti), v, 3f, 4f, 500L, 8, 50)
                        showKonfettiCustom(this, findViewById<KonfettiView>(R.id.viewKonfetti), firstButton!!, 3f, 4f, 500L, 8, 50)

                        // The completion overlay appears 3 s after the last pair, and any
                        // exception thrown by onWordCompleted is caught and dropped.
                        if (matchedCount >= 3) {
                            Handler().postDelayed({
                                try {
                                    onWordCompleted()
                                } catch (e: Exception) {
                                }
                            }, 3000)
                        }
                    } else {
                        // A mismatch clears both selections at once, with no delay, and redraws
                        // every unmatched card as unselected.
                        resetCardStates()
                        selectedCount = 0
                        firstCard = null
                        secondCard = null
                        feedbackText.text = "WRONG!"
                    }
                }
            } else {
                selectedCount = 0
                firstCard = null
                secondCard = null
                resetCardStates()
            }
        }
    }

    /**
     * Back closes the activity through closeForm, the same path as the back views.
     */
    override fun onBackPressed() {
        closeForm()
    }

    private fun closeForm() {
        finish()
    }

    /**
     * The next-word view starts a new round; both back views close the activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.nextWord -> setupRound(this)
            R.id.backbutton, R.id.relBack -> closeForm()
        }
    }

    /**
     * Requires a Topic string extra, and a missing extra throws through the non-null assertions.
     * The views are bound before setupRound, which uses the overlay, the restart button and the
     * picture buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_match_game)

        val extras = intent.extras!!
        topicStr = extras.getString("Topic")!!

        scoreText = findViewById(R.id.score)
        scoreText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        feedbackText = findViewById(R.id.txtInfo1)
        feedbackText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        restartButton = findViewById(R.id.imgRestart)
        pictureButton1 = findViewById(R.id.imgPic1)
        pictureButton2 = findViewById(R.id.imgPic2)
        pictureButton3 = findViewById(R.id.imgPic3)
        pictureButton4 = findViewById(R.id.imgPic4)
        pictureButton5 = findViewById(R.id.imgPic5)
        pictureButton6 = findViewById(R.id.imgPic6)
        overlay = findViewById(R.id.relOverlay)
        overlay.visibility = View.INVISIBLE
        starIcon = findViewById(R.id.star1)

        loadFontsAndStars()

        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<View>(R.id.nextWord).setOnClickListener(this)

        val title = findViewById<TextView>(R.id.form_title)
        title.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        // "-" shows a fixed title; any other value must name a Topic constant or valueOf throws
        // IllegalArgumentException.
        title.text = if (!topicStr.equals("-", ignoreCase = true)) {
            Topic.valueOf(topicStr).getDisplayName()
        } else {
            "Matching game"
        }

        restartButton.setOnClickListener { setupRound(this) }
        pictureButton1.setOnClickListener { imgPic_Click(it) }
        pictureButton2.setOnClickListener { imgPic_Click(it) }
        pictureButton3.setOnClickListener { imgPic_Click(it) }
        pictureButton4.setOnClickListener { imgPic_Click(it) }
        pictureButton5.setOnClickListener { imgPic_Click(it) }
        pictureButton6.setOnClickListener { imgPic_Click(it) }

        setupRound(this)
        updateScore()

        loadResourceImageView(this, findViewById<ImageView>(R.id.imgParrot), R.drawable.alligator_funny, 160, 160)
        loadResourceImageView(this, findViewById<ImageView>(R.id.imgLeaves), R.drawable.leaves, 160, 160)

        // The parrot shakes without end after a 3 s delay, and the leaves wobble without end.
        YoYo.with(Techniques.Shake)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000L)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgParrot))

        YoYo.with(Techniques.Wobble)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000L)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById(R.id.imgLeaves))

        // A banner is loaded only when the ads-removed flag is 0. Otherwise adView stays null, and
        // the lifecycle calls below are skipped.
        if (Prefs.getAdsRemoved(this) == 0) loadAdBanner()
    }

    /**
     * Redraws every unmatched button with the unselected face, while matched ones keep their
     * pictures, and clears the selection flag on all six cards, matched ones included. Each tag
     * must already hold a TopicQuestion, or the cast throws.
     */
    private fun resetCardStates() {
        if (!(pictureButton1.tag as TopicQuestion).isMatched()) loadResourceImageButton(this, pictureButton1, R.drawable.unselecteditem2, 150, 150)
        if (!(pictureButton2.tag as TopicQuestion).isMatched()) loadResourceImageButton(this, pictureButton2, R.drawable.unselecteditem2, 150, 150)
        if (!(pictureButton3.tag as TopicQuestion).isMatched()) loadResourceImageButton(this, pictureButton3, R.drawable.unselecteditem2, 150, 150)
        if (!(pictureButton4.tag as TopicQuestion).isMatched()) loadResourceImageButton(this, pictureButton4, R.drawable.unselecteditem2, 150, 150)
        if (!(pictureButton5.tag as TopicQuestion).isMatched()) loadResourceImageButton(this, pictureButton5, R.drawable.unselecteditem2, 150, 150)
        if (!(pictureButton6.tag as TopicQuestion).isMatched()) loadResourceImageButton(this, pictureButton6, R.drawable.unselecteditem2, 150, 150)

        (pictureButton1.tag as TopicQuestion).setSelected(false)
        (pictureButton2.tag as TopicQuestion).setSelected(false)
        (pictureButton3.tag as TopicQuestion).setSelected(false)
        (pictureButton4.tag as TopicQuestion).setSelected(false)
        (pictureButton5.tag as TopicQuestion).setSelected(false)
        (pictureButton6.tag as TopicQuestion).setSelected(false)
    }

    private fun loadFontsAndStars() {
        findViewById<TextView>(R.id.correctText).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.bonusText).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<View>(R.id.wrongicon).visibility = View.GONE

        loadImage(findViewById(R.id.scoreicon), R.drawable.favorite, 80, 80)
        loadImage(findViewById(R.id.wrongicon), R.drawable.wrongface2, 120, 120)

        val rm = RequestManagers.with(this)
        rm.load(Uri.parse("file:///android_asset/images/star1.png"))
            .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(150, 150))
            .into(starIcon)
    }

    /**
     * The star rotates only when it is visible; bringToFront then draws the coin container above
     * its siblings.
     */
    private fun rotateStarAndRaiseBonus() {
        if (starIcon.visibility == View.VISIBLE) {
            starIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate))
        }
        findViewById<View>(R.id.coinbonusContainer).bringToFront()
    }

    /**
     * Releases the banner when one was created; errors during release are ignored.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try {
            adView?.destroy()
        } catch (e: Exception) {
        }
    }

    /**
     * Pauses and resumes the banner along with the activity; with no banner both calls are
     * skipped.
     */
    public override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    public override fun onResume() {
        super.onResume()
        adView?.resume()
    }
}
