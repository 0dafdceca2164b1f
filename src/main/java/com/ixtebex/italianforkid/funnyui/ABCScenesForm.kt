/*
 * Teaches one letter in a single activity whose ViewFlipper steps through a review card, a
 * letter-tapping scene, a treasure-chest hunt, a letter grid and a gift-box reward, then opens
 * CongratCompletionForm. onCreate reads the letter from the intent extras, wires listeners and
 * shows the review card. From there onClick handles button taps, while YoYo animation listeners
 * and delayed Handler runnables move the flow on when an animation or pause ends. The scenes share
 * mutable state: locked blocks input while a result plays, matchCount counts correct finds, and
 * player holds the newest sound. When ads are enabled, a banner loads at once and a loaded
 * interstitial is shown between the chest hunt and the grid.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.VocabWord
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.formatThreeDigits
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.getDrawableId
import app.vocab.initDatabase
import app.vocab.loadResourceImageButton
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageButton
import app.vocab.loadVocabImageSized
import app.vocab.playAudio
import app.vocab.playAudioAsync
import app.vocab.randomInRange
import app.vocab.readTopicFile
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.showKonfettiBurst
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Acts as its own click listener: every view wired with setOnClickListener(this) is dispatched by
 * view id in onClick.
 */
class ABCScenesForm: AppCompatActivity(), View.OnClickListener {

	private var adView: AdView? = null
	private var interstitialAd: InterstitialAd? = null

	/**
	 * Five letter buttons of scene 1, reordered by shuffling on each showScene1 or resetScene1;
	 * selectedIndex indexes into this current order.
	 */
	private lateinit var scene1Buttons:ArrayList<Button>
	/**
	 * Five circle backgrounds for those buttons; setupScene1Buttons shuffles this list in place on
	 * every deal.
	 */
	private lateinit var scene1Colors:ArrayList<Int>

	/**
	 * Rebuilt by each showScene2 with the four chest buttons and their labels; scene2Chars holds
	 * the four letters dealt to them in the same index order.
	 */
	private lateinit var scene2Boxes:ArrayList<SceneBox>
	private lateinit var scene2Chars:ArrayList<String>

	private lateinit var scene3Pictures:ArrayList<PictureBox>
	/**
	 * Six sets built by initScene3Vocab, each a two-word list; vocabIndex selects the current set.
	 */
	private lateinit var scene3VocabList:ArrayList<VocabSet>

	/**
	 * Seven gem slots; one fills per correct grid tap, so the list size is also the number of
	 * finds that completes scene 4.
	 */
	private lateinit var scene4Gems:ArrayList<ImageView>
	/**
	 * The 35 grid cells built by initScene4Data: seven copies of the letter and 28 other letters.
	 */
	private lateinit var scene4Data:ArrayList<GridChar>

	/**
	 * The three award lists below are aligned by index 0 to 2, which is also the tag each gift box
	 * carries into onClick.
	 */
	private lateinit var awardGiftBoxes:ArrayList<ImageButton>
	private lateinit var awardStickers:ArrayList<ImageView>
	private lateinit var awardBonusPoints:ArrayList<TextView>

	/**
	 * Number of the last sticker drawn by randomStickerResource; awardBonusPoints reads it right
	 * after the draw to record that sticker.
	 */
	private var stickerIndex:Int = 0
	/**
	 * Shared counter: correct chests in scene 2 and found letters in scene 4; each of those scenes
	 * sets it to 0 when it starts.
	 */
	private var matchCount:Int = 0
	/**
	 * Shared input lock: set while a result or reward is playing so taps are ignored, and cleared
	 * by the setup of the next deal or scene.
	 */
	private var locked:Boolean = false
	private val typeface: Typeface? = FontLoader.load("fonts/Dosis-Bold.ttf", this)
	private lateinit var viewFlipper:ViewFlipper
	/**
	 * The lesson letter from the character extra; comparisons ignore case, and each display picks
	 * upper or lower case explicitly.
	 */
	private lateinit var strChar:String
	/**
	 * Audio name passed to playAudio; equals strChar except that ñ maps to nn.
	 */
	private lateinit var strCharAudio:String
	/**
	 * Level from the intent extra; saved through Prefs.setCurrentLevel when the grid is completed,
	 * only if it beats the saved level.
	 */
	private var level:Int = 0
	/**
	 * How many scene 1 buttons have been tapped away, and so the index of the button shown next.
	 */
	private var selectedIndex = 0
	private var vocabIndex:Int = 0

	private lateinit var textInfo1:TextView
	private lateinit var textExample1:TextView
	private lateinit var textExample2:TextView
	private lateinit var textInfo2:TextView
	private lateinit var textInfo3:TextView
	private lateinit var textInfo4:TextView
	private lateinit var continueButton1:Button
	private lateinit var scene3ResultLayout:RelativeLayout
	private lateinit var scene3ResultText:TextView
	private lateinit var gridScene4:GridView
	private lateinit var scene4GridAdapter:GridAdapter
	private lateinit var reviewText1:TextView
	private lateinit var reviewText2:TextView

	/**
	 * Source of the distractor letters in scenes 2 and 4; it is copied before shuffling, so this
	 * order is never changed here.
	 */
	private var alphabet:Array<String> = arrayOf("A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z")
	/**
	 * Set to 2 by the first continue button and to 4 by the later ones; read when an interstitial
	 * is dismissed to choose the next scene.
	 */
	private var stage:Int = 1
	/**
	 * Holds only the newest player; each sound assigns a fresh one here.
	 */
	private lateinit var player: MediaPlayer

	/**
	 * Tag 1 marks a button already tapped, so a second tap during its zoom-out is ignored;
	 * showScene1 and resetScene1 set every tag to 0 beforehand.
	 */
	private fun animateCharAway(view:TextView) {
		if(view.tag.toString().toInt() == 1) return
		view.tag = 1

		player = MediaPlayer()
		playAudio(this, strCharAudio, player)

		// swing the intro picture and zoom the tapped letter away
		val antImage = findViewById<View>(R.id.imgScene1Intro)
		// Only the ZoomOutUp below carries a listener, so it alone advances scene 1.
		YoYo.with(Techniques.Swing)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(1200)
			.repeat(0)
			.playOn(antImage)

		// When this 1 s zoom ends, SceneOneAdvanceListener hides the button and shows the next one
		// or, after the fifth, the continue button.
		YoYo.with(Techniques.ZoomOutUp)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(1000)
			.repeat(0)
			.withListener(SceneOneAdvanceListener(view, this))
			.playOn(view)
	}

	/**
	 * Points for an opened gift box, drawn by randomInRange with the bounds 30 and 60.
	 */
	private fun randomBonusPoints():Int {
		return randomInRange(30, 60)
	}

	/**
	 * Maps the lowercased lesson letter to its example word; ñ shares NURSE with n, and any other
	 * string yields an empty string. showScene1 splits this word after its first letter and also
	 * turns it into an image name.
	 */
	private fun getCharWord():String {
		val ch = strChar.lowercase()
		when (ch) {
			"a" -> return "ANT"
			"b" -> return "BEE"
			"c" -> return "CAT"
			"d" -> return "DOG"
			"e" -> return "ELEPHANT"
			"f" -> return "FROG"
			"g" -> return "GIRAFFE"
			"h" -> return "HIPPO"
			"i" -> return "ICE CREAM"
			"j" -> return "JELLYFISH"
			"k" -> return "KANGAROO"
			"l" -> return "LION"
			"m" -> return "MONKEY"
			"n" -> return "NURSE"
			"o" -> return "OWL"
			"p" -> return "PRINCESS"
			"q" -> return "QUEEN"
			"r" -> return "RABBIT"
			"s" -> return "STRAWBERRY"
			"t" -> return "TURTLE"
			"u" -> return "UMBRELLA"
			"v" -> return "VAMPIRE"
			"w" -> return "WOLF"
			"x" -> return "XYLOPHONE"
			"y" -> return "YOGHURT"
			"z" -> return "ZEBRA"
			"ñ" -> return "NURSE"
		}
		return ""
	}

	/**
	 * Opened-box drawable for gift index 0 to 2; any other index returns 0.
	 */
	private fun giftBoxResource(index:Int):Int {
		when (index) {
			0 -> return R.drawable.giftbox1_opened
			1 -> return R.drawable.giftbox2_opened
			2 -> return R.drawable.giftbox3_opened
		}
		return 0
	}
	/**
	 * One grid cell: charVal is its lowercase letter, and state is 0 while unfound and 1 once
	 * tapped as a correct find.
	 */
	inner class GridChar(charData:String, stateData:Int) {
		val charVal:String = charData
		var state:Int = stateData
	}
	/**
	 * Builds the cells in two parts and then shuffles them, so the seven target copies end up
	 * scattered among the others.
	 */
	private fun initScene4Data() {
		scene4Data = ArrayList<GridChar>()
		val allChars = listOf<String>(*alphabet)
		val allCharsList = ArrayList<String>(allChars)
		allCharsList.shuffle()

		// Seven copies, one per gem slot, so finding every copy fills the gem row exactly.
		for (j in 0..6) scene4Data.add(GridChar(strChar.lowercase(), 0))

		var index:Int = -1
		var total:Int = 0
		// Only 25 alphabet letters differ from the lesson letter, so the walk wraps and the first
		// three it met appear twice; for ñ, which matches none of the 26, two letters repeat.
		while (total < 28) {
			++index
			if (index >= allCharsList.size) index = 0
			// A skipped letter does not count toward total, so the loop still stops after exactly
			// 28 additions.
			if (allCharsList[index].equals(strChar, ignoreCase = true)) continue
			scene4Data.add(GridChar(allCharsList[index].lowercase(), 0))
			++total
		}
		scene4Data.shuffle()
	}

	/**
	 * One scene 3 round; advanceScene3 shuffles vocabList in place, and picture buttons 1 and 2
	 * then map to entries 0 and 1 of that new order.
	 */
	class VocabSet(list:ArrayList<VocabWord>) {
		val vocabList:ArrayList<VocabWord> = list
	}

	/**
	 * Caches the label of an inflated grid row in the row's tag, so a recycled row skips
	 * findViewById.
	 */
	class ViewHolder {
		var label:TextView? = null
	}
	/**
	 * Shows scene4Data in the grid; the list passed in is the one gridClickListener updates, so
	 * state changes appear whenever a row is rebound.
	 */
	inner class GridAdapter(context:Context?, private val layoutRes:Int, private val items:ArrayList<GridChar>?) :
		ArrayAdapter<GridChar>(context!!, layoutRes, items!!) {

		override fun getView(i:Int, view:View?, parent:ViewGroup):View {
			var row:View? = view
			val holder:ViewHolder
			if (row == null) {
				val layoutInflater = (this.context as Activity).layoutInflater
				row = layoutInflater.inflate(layoutRes, parent, false)
				holder = ViewHolder()
				holder.label = row.findViewById<View>(R.id.text_char) as TextView
				// The listener is attached once per inflated row; the cell it acts on comes from
				// the label's tag, rewritten on every bind.
				holder.label?.setOnClickListener(gridClickListener)
				row.tag = holder
			}
			else holder = row.tag as ViewHolder
			val gridChar = items!![i]

			holder.label?.text = gridChar.charVal
			// The tag holds the adapter position, and gridClickListener uses it to index
			// scene4Data; rewriting it here keeps recycled rows pointing at their current cell.
			holder.label?.tag = i
			holder.label?.typeface = typeface
			// Colour follows state, so a found cell stays yellow even after its row is recycled
			// and rebound.
			when (gridChar.state) {
				0 -> holder.label?.setTextColor(Color.WHITE)
				1 -> holder.label?.setTextColor(Color.YELLOW)
			}
			return row!!
		}
	}

	/**
	 * Every tap gets the rubber-band bounce, even while locked; only an unfound copy of the letter
	 * counts. A found cell tapped again, or any other letter, falls through to the no sound.
	 */
	private val gridClickListener = View.OnClickListener { view->
		val txt = view as TextView
		val indx = txt.tag as Int
		YoYo.with(Techniques.RubberBand)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(500)
			.repeat(0)
			.playOn(txt)
		if (locked) return@OnClickListener
		val chClick = txt.text.toString()
		// Cell text is lowercase while strChar may not be, so the compare ignores case.
		if (chClick.equals(strChar, ignoreCase = true)) {
			// State 0 means not yet counted; setting it to 1 stops the same cell from adding a
			// second gem.
			if(scene4Data[indx].state == 0) {
				++matchCount
				txt.setTextColor(Color.YELLOW)
				scene4Data[indx].state = 1
				// matchCount - 1 is the slot for this find: the first find fills gem 0 and the
				// seventh fills gem 6.
				loadResourceImageView(this, scene4Gems[matchCount -1], R.drawable.gem, 100, 100)

				YoYo.with(Techniques.BounceInDown)
					.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
					.interpolate(AccelerateDecelerateInterpolator())
					.delay(0)
					.duration(700)
					.repeat(0)
					.playOn(scene4Gems[matchCount -1])
				// After the seventh find the grid stays locked, and SceneFourButtonsRunnable shows
				// continue and play again 3 s later.
				if (matchCount >= scene4Gems.size) {
					locked = true
					Handler().postDelayed(SceneFourButtonsRunnable(this),3000)
					textInfo4.text = "COMPLETED"
					// The saved level only rises: finishing level 3 while 5 is saved leaves 5.
					val bestLevel = Prefs.getCurrentLevel(this)
					if(bestLevel < level) Prefs.setCurrentLevel(this, level)

					player = MediaPlayer.create(this, R.raw.clapping)
					playAudioAsync(player)
					val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti4)
					showConfettiRain(viewKonfetti)
					val lnrGems = findViewById<View>(R.id.lnrGems)
					YoYo.with(Techniques.Swing)
						.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
						.interpolate(AccelerateDecelerateInterpolator())
						.delay(0)
						.duration(800)
						.repeat(0)
						.playOn(lnrGems)
				}
				else {
					// play audio sound for this char
					player = MediaPlayer()
					playAudio(this, strCharAudio, player)
				}
				return@OnClickListener
			}
		}
		player = MediaPlayer.create(this, R.raw.no)
		playAudioAsync(player)
	}

	/**
	 * Five backgrounds, one for each of the five scene 1 buttons.
	 */
	private fun initScene1Colors() {
		scene1Colors = arrayListOf<Int>(
			R.drawable.circle_button_1,
			R.drawable.circle_button_2,
			R.drawable.circle_button_3,
			R.drawable.circle_button_4,
			R.drawable.circle_button_5
		)
	}

	/**
	 * colors refers to scene1Colors itself, so the shuffle reorders the field; each button then
	 * takes the colour at its position, so the list must hold at least as many entries as there
	 * are buttons.
	 */
	private fun setupScene1Buttons() {
		val colors = scene1Colors
		colors.shuffle()
		var i = 0
		for (button in scene1Buttons) {
			button.text = strChar.uppercase()
			button.setBackgroundResource(colors[i])
			++i
		}
	}

	/**
	 * Pairs a chest button with the label showing its letter; the reveal chain and
	 * onScene2BoxTapped address both through the same index.
	 */
	class SceneBox(btn:ImageButton, txt:TextView) {
		val button:ImageButton = btn
		val label:TextView = txt
	}

	class PictureBox {
		var button:ImageButton? = null
			private set
	}

	/**
	 * Needs at least 12 entries in the file: entries 0 to 5 supply the first word of each pair and
	 * the shuffled entries 6 to 11 the second, giving six sets whose order is shuffled too.
	 */
	private fun initScene3Vocab() {
		// load the scene 3 words of this letter
		scene3VocabList = ArrayList<VocabSet>()
		val vocabList = readTopicFile(this, "abc_scene3_" + strChar.lowercase() + ".txt")
		val otherWords = ArrayList<VocabWord>()
		for (k in 6..11) otherWords.add(vocabList[k])
		otherWords.shuffle()
		for (j in 0..5) {
			val pair = arrayListOf(vocabList[j], otherWords[j])
			scene3VocabList.add(VocabSet(pair))
		}
		scene3VocabList.shuffle()
	}

	/**
	 * Requests one interstitial; onAdLoaded keeps it and a failure leaves the field null, which
	 * the continue buttons check to choose between the ad and going straight to scene 4.
	 * Exceptions and NoClassDefFoundError while starting the request are caught and ignored.
	 */
	private fun loadInterstitialAd() {
		try {
			val adRequest = AdRequest.Builder().build()
			InterstitialAd.load(
				this,
				"YOUR_INTERSTITIAL_AD_UNIT_ID",
				adRequest,
				object : InterstitialAdLoadCallback() {
					override fun onAdFailedToLoad(adError: LoadAdError) {
						interstitialAd = null
					}

					override fun onAdLoaded(ad: InterstitialAd) {
						interstitialAd = ad
					}
				})
		} catch (_: NoClassDefFoundError) {
		} catch (_: Exception) {
		}
	}

	/**
	 * Adds a new AdView to the container and sets its adaptive size before loadAd; the listener
	 * shows the view on load and hides it on failure, and an exception during setup hides it as
	 * well.
	 */
	private fun loadBannerAd() {
		try {
			val ll_view = findViewById<View>(R.id.adViewContainerMain) as LinearLayout

			adView = AdView(this)
			adView!!.apply {
				setAdUnitId("YOUR_BANNER_AD_UNIT_ID")

				// Set an AdListener for the AdView.
				setAdListener(object : AdListener() {
					override fun onAdFailedToLoad(p0: LoadAdError) {
						// hide the ad if it fails to load
						adView!!.visibility = View.GONE
					}

					override fun onAdLoaded() {
						adView!!.visibility = View.VISIBLE
					}
				})
				this.visibility = View.VISIBLE
				ll_view.addView(this)
				// Build an AdRequest.
				val adRequest = AdRequest.Builder().build()
				this.setAdSize(adaptiveBannerSize(this@ABCScenesForm))
				this.loadAd(adRequest)
			}
		} catch (_: NoClassDefFoundError) {
			adView?.visibility = View.GONE
		} catch (_: Exception) {
			adView?.visibility = View.GONE
		}
	}

	/**
	 * Only dismissal moves on: stage 2 goes to scene 2, and stage 3 or 4 goes to scene 4. After a
	 * failed or a shown ad the reference is only cleared, and no scene is shown from here.
	 */
	private fun showInterstitialAd() {
		// Returns at once when nothing is loaded; the callback is set before show so that
		// dismissal can continue the lesson.
		val ad = interstitialAd ?: return
		ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
			override fun onAdDismissedFullScreenContent() {
				interstitialAd = null
				// A new request starts after each dismissal, so a later continue can show another
				// ad if one has loaded by then.
				loadInterstitialAd()
				if(stage == 2) showScene2()
				else if(stage == 3 || stage == 4) showScene4()
			}

			override fun onAdFailedToShowFullScreenContent(adError: AdError) {
				// Called when fullscreen content failed to show.
				interstitialAd = null
			}

			override fun onAdShowedFullScreenContent() {
				interstitialAd = null
			}
		})
		interstitialAd?.show(this)
	}

	/**
	 * Shows the score stored in Prefs; called at start and after a gift's points have been saved.
	 */
	private fun updateScore() {
		val gainedPoints = Prefs.getScore(this)
		findViewById<TextView>(R.id.score).text = gainedPoints.toString()
	}
	/**
	 * Child 5 of the flipper. Hides both letter forms and both buttons, plays the letter sound,
	 * then reveals them as a chain: the upper case bounces in, the lower case follows when that
	 * ends, then showReviewAudioButton and showContinueReviewButton bring in the two buttons.
	 */
	private fun showReviewScene() {
		viewFlipper.displayedChild = 5
		reviewText1 = findViewById<TextView>(R.id.txtReviewText1)
		reviewText1.typeface = typeface
		reviewText1.text = strChar.uppercase()
		reviewText2 = findViewById<TextView>(R.id.txtReviewText2)
		reviewText2.typeface = typeface
		reviewText2.text = strChar.lowercase()
		reviewText1.visibility = View.INVISIBLE
		reviewText2.visibility = View.INVISIBLE
		val btnAudio = findViewById<ImageButton>(R.id.btnReviewAudio)
		btnAudio.visibility = View.INVISIBLE
		val btnContinue = findViewById<Button>(R.id.btnContinueReview)
		btnContinue.visibility = View.INVISIBLE
		btnContinue.typeface = typeface
		// Continue on this card leads to showScene1 through onClick; the audio button replays the
		// letter.
		btnAudio.setOnClickListener(this)
		btnContinue.setOnClickListener(this)

		// play audio sound for this char
		player = MediaPlayer()
		playAudio(this, strCharAudio, player)

		val baseDuration: Long = 1000
		YoYo.with(Techniques.BounceInLeft)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(baseDuration)
			.withListener(object : Animator.AnimatorListener {
				override fun onAnimationCancel(animation: Animator) {

				}
				override fun onAnimationEnd(animation: Animator) {
					reviewText2.visibility = View.VISIBLE
					YoYo.with(Techniques.BounceInRight)
						.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
						.interpolate(AccelerateDecelerateInterpolator())
						.delay(0)
						.duration(500)
						.onEnd{animator->showReviewAudioButton(animator)}
						.playOn(reviewText2)
				}
				override fun onAnimationRepeat(animation: Animator) {
				}

				override fun onAnimationStart(animation: Animator) {
					// Made visible on start, so the bounce-in is seen rather than playing on a
					// hidden view.
					reviewText1.visibility = View.VISIBLE
				}
			})
			.playOn(reviewText1)
	}

	/**
	 * Second button step of the review chain; when its bounce ends, showContinueReviewButton shows
	 * the last button.
	 */
	private fun showReviewAudioButton(animator:Animator) {
		findViewById<ImageButton>(R.id.btnReviewAudio).visibility = View.VISIBLE
		YoYo.with(Techniques.BounceIn)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(800)
			.onEnd{animator->showContinueReviewButton(animator)}
			.playOn(findViewById(R.id.btnReviewAudio))
	}

	private fun showContinueReviewButton(animator:Animator) {
		findViewById<Button>(R.id.btnContinueReview).visibility = View.VISIBLE
		YoYo.with(Techniques.BounceIn)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(800)
			.playOn(findViewById(R.id.btnContinueReview))
	}

	/**
	 * Child 0. Sets the prompt, splits the example word, hides continue and play again, then shows
	 * one bouncing letter button at a time; resetScene1 repeats the button steps without reloading
	 * the picture or example word.
	 */
	private fun showScene1() {
		// set the section of the scene 1 layout
		viewFlipper.displayedChild = 0

		continueButton1.visibility = View.INVISIBLE
		textInfo1.text = "TAP ON '" + strChar.uppercase() + "'"
		textExample1.text = strChar.uppercase()
		// With b the word is BEE, so text_example_1 shows B and text_example_2 shows EE.
		textExample2.text = getCharWord().substring(1)
		findViewById<Button>(R.id.btnPlayAgain1).visibility = View.INVISIBLE
		// Shuffling before and after the colour pass makes the order in which buttons appear
		// independent of the colour each one got.
		scene1Buttons.shuffle()
		setupScene1Buttons()
		scene1Buttons.shuffle()
		// all invisible
		for(i in 0 until scene1Buttons.size) {
			// Tag 0 re-arms animateCharAway's one-tap guard for every button.
			scene1Buttons[i].tag = 0
			scene1Buttons[i].visibility = View.INVISIBLE
		}
		// only show the first button
		scene1Buttons[0].visibility = View.VISIBLE
		// repeat(-1) keeps the button bouncing until it is tapped and zoomed away.
		bounceView(scene1Buttons[0])
		selectedIndex = 0

		// load image for Scene 1
		val ch = strChar.lowercase()
		// Any letter other than a loads the image named by its example word lowercased without
		// spaces, so ICE CREAM becomes icecream.
		if(ch == "a") loadResourceImageView(this, findViewById<ImageView>(R.id.imgScene1Intro), R.drawable.happy_ant, 200, 200)
		else loadVocabImageSized(this, findViewById<ImageView>(R.id.imgScene1Intro), getCharWord().lowercase().replace(" ", ""), 200, 200)
	}

	private fun bounceView(view:View) {
		YoYo.with(Techniques.Bounce)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(1500)
			.repeat(-1)
			.playOn(view)
	}

	/**
	 * Child 1. Collects the four chest buttons with their labels, wires them to onClick and deals
	 * the first round through prepareScene2; matchCount counts finds across deals, so six correct
	 * chests complete the scene.
	 */
	private fun showScene2() {
		viewFlipper.displayedChild = 1
		matchCount = 0

		// set up the boxes
		scene2Boxes = ArrayList<SceneBox>()
		scene2Boxes.add(SceneBox(findViewById<ImageButton>(R.id.btnScene2Box1), findViewById<TextView>(R.id.text_box_1)))
		scene2Boxes.add(SceneBox(findViewById<ImageButton>(R.id.btnScene2Box2), findViewById<TextView>(R.id.text_box_2)))
		scene2Boxes.add(SceneBox(findViewById<ImageButton>(R.id.btnScene2Box3), findViewById<TextView>(R.id.text_box_3)))
		scene2Boxes.add(SceneBox(findViewById<ImageButton>(R.id.btnScene2Box4), findViewById<TextView>(R.id.text_box_4)))

		// add the listeners
		findViewById<ImageButton>(R.id.btnScene2Box1).setOnClickListener(this)
		findViewById<ImageButton>(R.id.btnScene2Box2).setOnClickListener(this)
		findViewById<ImageButton>(R.id.btnScene2Box3).setOnClickListener(this)
		findViewById<ImageButton>(R.id.btnScene2Box4).setOnClickListener(this)

		// place the picture of the pirate
		loadResourceImageView(this, findViewById<ImageView>(R.id.imgPirate), R.drawable.pirate, 200, 200)

		prepareScene2()
	}

	/**
	 * Moves to the next set; past the last one it shows COMPLETED, plays clapping and confetti and
	 * brings in continue and play again after 3 s. Otherwise it unlocks, hides the result pane and
	 * both buttons and shuffles the pair before loading one picture per slot, so the matching
	 * picture can land on either side.
	 */
	private fun advanceScene3() {
		++vocabIndex
		if (vocabIndex >= scene3VocabList.size) { // scene 3 complete
			scene3ResultText.text = "COMPLETED"
			Handler().postDelayed(
				object : Runnable {
					override fun run() {
						YoYo.with(Techniques.BounceInRight)
							.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
							.interpolate(AccelerateDecelerateInterpolator())
							.delay(0)
							.duration(1000)
							.repeat(0)
							.onStart{
								findViewById<Button>(R.id.btnContinue3).visibility = View.VISIBLE
							}
							.playOn(findViewById(R.id.btnContinue3))
						YoYo.with(Techniques.BounceInLeft)
							.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
							.interpolate(AccelerateDecelerateInterpolator())
							.delay(0)
							.duration(1000)
							.repeat(0)
							.onStart{
								findViewById<Button>(R.id.btnPlayAgain3).visibility = View.VISIBLE
							}
							.playOn(findViewById(R.id.btnPlayAgain3))
					}
				}, 3000
			)
			player = MediaPlayer.create(this, R.raw.clapping)
			playAudioAsync(player)
			val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti3)
			showConfettiRain(viewKonfetti)
			return
		}
		locked = false
		val btnContinue = findViewById<Button>(R.id.btnContinue3)
		btnContinue.visibility = View.INVISIBLE
		val btnPlay = findViewById<Button>(R.id.btnPlayAgain3)
		btnPlay.visibility = View.INVISIBLE
		scene3ResultLayout.visibility = View.INVISIBLE
		scene3VocabList[vocabIndex].vocabList.shuffle()
		val vocabPair = scene3VocabList[vocabIndex].vocabList
		loadVocabImageButton(this,scene3Pictures[0].button, vocabPair[0].imageName, 200, 200)
		loadVocabImageButton(this,scene3Pictures[1].button, vocabPair[1].imageName, 200, 200)
		textInfo3.text = "Which picture starts with '" + strChar.lowercase() + "'"
	}


	/**
	 * Draws a sticker number with randomInRange(1, 36), keeps it in stickerIndex as a side effect
	 * and resolves the drawable named sticker_ plus that number formatted by formatThreeDigits.
	 */
	private fun randomStickerResource():Int {
		stickerIndex = randomInRange(1, 36)
		val resName = "sticker_" + formatThreeDigits(stickerIndex)
		return getDrawableId(this, resName)
	}

	/**
	 * The lock admits only the first box tapped in an award scene. Points go to Prefs and the
	 * sticker to the database at once; the screen only shows them after the pulse and the sticker
	 * zoom end.
	 */
	private fun awardBonusPoints(which:Int) {
		if (locked) return
		locked = true
		val bonusPoints = randomBonusPoints()

		awardBonusPoints[which].text = "+" + bonusPoints + " Points"
		Prefs.addScore(this, bonusPoints)
		// randomStickerResource runs as an argument here, before the increment below, so
		// stickerIndex already holds the sticker being shown.
		loadResourceImageView(this, awardStickers[which], randomStickerResource(), 170, 170)
		// put this sticker in the sticker book
		getDatabase()?.incrementSticker(stickerIndex)

		val viewPlus = awardGiftBoxes[which]
		// A 100 ms pulse repeated 12 times shakes the box for about 1.3 s before it opens.
		YoYo.with(Techniques.Pulse)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(100)
			.repeat(12)
			.withListener(object : Animator.AnimatorListener {
				override fun onAnimationCancel(animation: Animator) {
				}

				override fun onAnimationEnd(animation: Animator) {
					player = MediaPlayer.create(this@ABCScenesForm, R.raw.worddone)
					playAudioAsync(player)

					loadResourceImageButton(this@ABCScenesForm, awardGiftBoxes[which], giftBoxResource(which), 170, 170)
					YoYo.with(Techniques.ZoomInUp)
						.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
						.interpolate(AccelerateDecelerateInterpolator())
						.delay(0)
						.duration(800)
						.repeat(0)
						.withListener(StickerRewardListener(this@ABCScenesForm, which))
						.playOn(awardStickers[which])
					awardStickers[which].visibility = View.VISIBLE
				}

				override fun onAnimationRepeat(animation: Animator) {
				}

				override fun onAnimationStart(animation: Animator) {
				}
			})
			.playOn(viewPlus)
	}

	// open the two gift boxes that were not chosen and show their stickers faded
	private fun revealOtherGifts(which:Int) {
		// Picks the two indices other than which: choosing box 1 reveals boxes 0 and 2.
		var first = 0
		var second = 0
		when (which) {
			0 -> {
				first = 1
				second = 2
			}
			1 -> {
				first = 0
				second = 2
			}
			2 -> {
				first = 0
				second = 1
			}
		}
		loadResourceImageButton(this, awardGiftBoxes[first], giftBoxResource(first), 150, 150)
		loadResourceImageButton(this, awardGiftBoxes[second], giftBoxResource(second), 150, 150)
		// Fresh random stickers are drawn for these boxes and are not added to the sticker book;
		// only the chosen one was.
		loadResourceImageView(this, awardStickers[first], randomStickerResource(), 150, 150)
		loadResourceImageView(this, awardStickers[second], randomStickerResource(), 150, 150)
		awardStickers[first].visibility = View.VISIBLE
		awardStickers[second].visibility = View.VISIBLE
		val techniques = Techniques.ZoomInUp
		YoYo.with(techniques)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(800)
			.repeat(0)
			.withListener(object : Animator.AnimatorListener {
				override fun onAnimationCancel(animation: Animator) {
				}

				override fun onAnimationEnd(animation: Animator) {
					// Faded after the zoom so the chosen sticker stands out.
					awardStickers[first].alpha = 0.4f
				}

				override fun onAnimationRepeat(animation: Animator) {
				}

				override fun onAnimationStart(animation: Animator) {
				}
			})
			.playOn(awardStickers[first])
		YoYo.with(techniques)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(800)
			.repeat(0)
			.withListener(object : Animator.AnimatorListener {
				override fun onAnimationCancel(animation: Animator) {
				}

				override fun onAnimationEnd(animation: Animator) {
					awardStickers[second].alpha = 0.4f
				}

				override fun onAnimationRepeat(animation: Animator) {
				}

				override fun onAnimationStart(animation: Animator) {
				}
			})
			.playOn(awardStickers[second])
	}

	/**
	 * Deals one round: closes and re-arms every chest, unlocks input and picks the letter plus
	 * three other letters, shuffled over the boxes. Boxes then appear one after another, each
	 * image at the start of a 300 ms bounce and its label at the end, through the revealBox
	 * methods.
	 */
	private fun prepareScene2() {
		scene2Chars = ArrayList()
		textInfo2.text = "FIND THE CHEST '" + strChar.lowercase() + "'"
		findViewById<Button>(R.id.btnContinue2).visibility = View.INVISIBLE
		findViewById<Button>(R.id.btnPlayAgain2).visibility = View.INVISIBLE
		resetSceneBoxes()
		locked = false
		scene2Chars.add(strChar.lowercase())
		val chars = listOf<String>(*alphabet)
		val charList = ArrayList<String>(chars)
		charList.shuffle()
		var i = 0
		var index = 0
		// contains skips the lesson letter and any letter already dealt, so the three distractors
		// always differ from it; index keeps the walk within the 26 letters.
		while (i < 3 && index < charList.size) {
			val ch = charList[index++].lowercase()
			if (scene2Chars.contains(ch)) continue
			scene2Chars.add(charList[index - 1].lowercase())
			++i
		}
		scene2Chars.shuffle()

		// set text labels of the boxes and hide for now
		for (i in 0 until scene2Boxes.size) {
			// scene2Chars holds one letter per box, so the same index serves both lists.
			scene2Boxes[i].label.text = scene2Chars[i]
			scene2Boxes[i].button.visibility = View.INVISIBLE
			scene2Boxes[i].label.visibility = View.INVISIBLE
		}
		val pauseDuration = 300
		val viewAnimation = scene2Boxes[0].button
		YoYo.with(Techniques.BounceInLeft)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(pauseDuration.toLong())
			.repeat(0)
			.onStart{animator->revealBoxOneImage(animator)}
			.onEnd{animator->revealBoxOneText(animator)}
			.playOn(viewAnimation)
	}

	private fun revealBoxOneImage(animator:Animator) {
		scene2Boxes[0].button.visibility = View.VISIBLE
	}

	/**
	 * Each Text step shows its own label and starts the next box's bounce; the chain ends at
	 * revealBoxFourText.
	 */
	private fun revealBoxOneText(animator:Animator) {
		scene2Boxes[0].let {
			scene2Boxes[0].label.visibility = View.VISIBLE
			val pauseDuration = 300
			YoYo.with(Techniques.BounceInRight)
				.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
				.interpolate(AccelerateDecelerateInterpolator())
				.delay(0)
				.duration(pauseDuration.toLong())
				.repeat(0)
				.onStart{animator->revealBoxTwoImage(animator)}
				.onEnd{animator->revealBoxTwoText(animator)}
				.playOn(scene2Boxes[1].button)
		}
	}
	private fun revealBoxTwoImage(animator:Animator) {
		scene2Boxes[1].button.visibility = View.VISIBLE
	}

	private fun revealBoxTwoText(animator:Animator) {
		scene2Boxes[1].label.visibility = View.VISIBLE
		val pauseDuration = 300
		YoYo.with(Techniques.BounceInLeft)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(pauseDuration.toLong())
			.repeat(0)
			.onStart{animator->revealBoxThreeImage(animator)}
			.onEnd{animator->revealBoxThreeText(animator)}
			.playOn(scene2Boxes[2].button)
	}
	private fun revealBoxThreeImage(animator:Animator) {
		scene2Boxes[2].button.visibility = View.VISIBLE
	}

	private fun revealBoxThreeText(animator:Animator) {
		scene2Boxes[2].label.visibility = View.VISIBLE
		val pauseDuration = 300
		YoYo.with(Techniques.BounceInRight)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(pauseDuration.toLong())
			.repeat(0)
			.onStart{animator->revealBoxFourImage(animator)}
			.onEnd{animator->revealBoxFourText(animator)}
			.playOn(scene2Boxes[3].button)
	}
	private fun revealBoxFourImage(animator:Animator) {
		scene2Boxes[3].button.visibility = View.VISIBLE
	}

	private fun revealBoxFourText(animator:Animator) {
		scene2Boxes[3].label.visibility = View.VISIBLE
	}

	/**
	 * Tag 0 lets onScene2BoxTapped accept each chest once in the new round.
	 */
	private fun resetSceneBoxes() {
		loadResourceImageButton(this, scene2Boxes[0].button, R.drawable.treasure_box_closed, 150, 150)
		loadResourceImageButton(this, scene2Boxes[1].button, R.drawable.treasure_box_closed, 150, 150)
		loadResourceImageButton(this, scene2Boxes[2].button, R.drawable.treasure_box_closed, 150, 150)
		loadResourceImageButton(this, scene2Boxes[3].button, R.drawable.treasure_box_closed, 150, 150)
		for (box in scene2Boxes) box.button.tag = 0
	}

	private fun resetScene1() {
		viewFlipper.displayedChild = 0
		textInfo1.text = "TAP ON '" + strChar.uppercase() + "'"
		continueButton1.visibility = View.INVISIBLE
		findViewById<Button>(R.id.btnPlayAgain1).visibility = View.INVISIBLE
		scene1Buttons.shuffle()
		setupScene1Buttons()
		scene1Buttons.shuffle()
		// all invisible
		for ((i,button) in scene1Buttons.withIndex()) {
			button.visibility = View.INVISIBLE
			button.tag = 0
		}
		// only show the first button
		scene1Buttons[0].visibility = View.VISIBLE
		bounceView(scene1Buttons[0])
		selectedIndex = 0
	}

	/**
	 * Restarts the chest hunt from zero finds with a fresh deal.
	 */
	private fun resetScene2() {
		viewFlipper.displayedChild = 1
		matchCount = 0
		prepareScene2()
	}

	/**
	 * vocabIndex -1 makes the increment in advanceScene3 land on the first set.
	 */
	private fun resetScene3() {
		matchCount = 0
		initScene3Vocab()
		vocabIndex = -1
		advanceScene3()
	}

	/**
	 * Back leaves the lesson through exitScreen, the same path as both back controls.
	 */
	override fun onBackPressed() {
		exitScreen()
	}

	override fun onClick(view:View) {
		when (view.id) {
			R.id.backbutton, R.id.relBack -> exitScreen()
			// Scene 1
			R.id.btnChar1, R.id.btnChar2, R.id.btnChar3, R.id.btnChar4, R.id.btnChar5->animateCharAway(view as TextView)
			R.id.btnContinue1->{
				// stage 2 is what a dismissed interstitial reads; this button itself opens scene 2
				// directly.
				stage = 2
				showScene2()
			}
			// Scene 2
			R.id.btnScene2Box1->onScene2BoxTapped(0)
			R.id.btnScene2Box2->onScene2BoxTapped(1)
			R.id.btnScene2Box3->onScene2BoxTapped(2)
			R.id.btnScene2Box4->onScene2BoxTapped(3)
			R.id.btnContinue2->{
				// When an interstitial is loaded it is shown first, and its dismissal opens scene
				// 4 because stage is 4; otherwise scene 4 opens now.
				stage = 4
				if (interstitialAd != null) {
					showInterstitialAd()
				} else {
					showScene4()
				}
			}
			R.id.btnPlayAgain2->resetScene2()
			// Scene 3
			R.id.btnScene3Pic1->if (vocabIndex < scene3VocabList.size) checkAnswer(scene3VocabList[vocabIndex].vocabList[0].word)
			R.id.btnScene3Pic2->if (vocabIndex < scene3VocabList.size) checkAnswer(scene3VocabList[vocabIndex].vocabList[1].word)
			R.id.btnScene3Sound1 -> {
				// only while there are words left
				if (vocabIndex < scene3VocabList.size) {
					player = MediaPlayer()
					val audioFile = scene3VocabList[vocabIndex].vocabList[0].audioName
					playAudio(this, audioFile, player)
				}
			}
			R.id.btnScene3Sound2 -> {
				// only while there are words left
				if (vocabIndex < scene3VocabList.size) {
					player = MediaPlayer()
					val audioFile = scene3VocabList[vocabIndex].vocabList[1].audioName
					playAudio(this, audioFile, player)
				}
			}
			R.id.btnContinue3->{
				stage = 4
				if (interstitialAd != null) {
					showInterstitialAd()
				} else {
					showScene4()
				}
			}
			R.id.btnPlayAgain3->resetScene3()
			// Scene 4
			R.id.btnPlayAgain4->showScene4()
			R.id.btnContinue4->showAwardScreen()
			// The box's tag, set to 0 to 2 by showAwardScreen, selects which gift opens.
			R.id.btnGiftBox1, R.id.btnGiftBox2, R.id.btnGiftBox3->awardBonusPoints(view.tag.toString().toInt())
			R.id.btnContinueReward->{
				// from reward scene
				Prefs.addScore(this, 60)
				setCounter(getCounter() + 60)
				accumulateHours(this)
				// show the completion screen
				val intent = Intent(this, CongratCompletionForm::class.java)
				// FLAG_ACTIVITY_NO_HISTORY keeps the completion screen off the back stack once it
				// is left.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
				intent.putExtra("course_type", 0)
				intent.putExtra("course_title", strChar)
				startActivity(intent)
			}
			R.id.btnReviewAudio -> {
				// play audio sound for this char
				player = MediaPlayer()
				playAudio(this, strCharAudio, player)
				YoYo.with(Techniques.Bounce)
					.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
					.interpolate(AccelerateDecelerateInterpolator())
					.delay(0)
					.duration(800)
					.playOn(findViewById<View>(R.id.lnrReviewText))
			}
			R.id.btnContinueReview -> showScene1()
		}
	}


	/**
	 * Tag 1 marks a chest as opened this round, so it answers one tap until resetSceneBoxes. The
	 * letter is read before a 1.6 s pulse (100 ms, repeated 15 times) and judged only when the
	 * pulse ends.
	 */
	private fun onScene2BoxTapped(cIndex:Int) {
		if(scene2Boxes[cIndex].button.tag.toString().toInt() == 1) return
		scene2Boxes[cIndex].button.tag = 1

		if (locked) return
		val chClick = scene2Boxes[cIndex].label.text.toString()
		YoYo.with(Techniques.Pulse)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(100)
			.repeat(15)
			.withListener(object : Animator.AnimatorListener {
				override fun onAnimationCancel(animation: Animator) {

				}

				override fun onAnimationEnd(animation: Animator) {
					// Labels are lowercase while strChar may not be, hence ignoreCase.
					if (strChar.equals(chClick, ignoreCase = true)) { // correct !!!
						++matchCount
						val techniques = Techniques.Wave
						val viewWave = findViewById<View>(R.id.imgPirate)
						YoYo.with(techniques)
							.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
							.interpolate(AccelerateDecelerateInterpolator())
							.delay(0)
							.duration(500)
							.repeat(0)
							.playOn(viewWave)

						loadResourceImageButton(this@ABCScenesForm, scene2Boxes[cIndex].button, R.drawable.treasure_box_full, 150, 150)
						YoYo.with(techniques)
							.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
							.interpolate(AccelerateDecelerateInterpolator())
							.delay(0)
							.duration(500)
							.repeat(0)
							.playOn(scene2Boxes[cIndex].button)
						locked = true
						// pickPraise(false) returns a word without its clip, since the letter
						// sound plays just below.
						textInfo2.text = pickPraise(false)

						// play audio sound for this char
						player = MediaPlayer()
						playAudio(this@ABCScenesForm, strCharAudio, player)

						val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti2)
						val rel = scene2Boxes[cIndex].button.parent as RelativeLayout
						showKonfettiBurst(this@ABCScenesForm, viewKonfetti, rel)
						// Below 6 finds, the else branch re-deals through
						// SceneTwoCompleteRunnable after 2 s. At 6 nothing re-deals, and locked
						// stays true until Play Again.
						if (matchCount >= 6) {
							textInfo2.text = "COMPLETED"
							Handler().postDelayed(
								SceneTwoButtonsRunnable(
									this@ABCScenesForm
								), 3000
							)
							player = MediaPlayer.create(this@ABCScenesForm, R.raw.clapping)
							playAudioAsync(player)
							val viewKonfetti2 = findViewById<KonfettiView>(R.id.viewKonfetti2)
							showConfettiRain(viewKonfetti2)
						}
						else Handler().postDelayed(
							SceneTwoCompleteRunnable(
								this@ABCScenesForm
							), 2000
						)
					}
					else { // wrong !!!
						// The chest stays tagged, so a wrong one cannot be tried again this round;
						// input stays unlocked for the other chests.
						loadResourceImageButton(this@ABCScenesForm, scene2Boxes[cIndex].button, R.drawable.treasure_box_empty, 150, 150)

						textInfo2.text = "WRONG - TRY AGAIN"
						player = MediaPlayer.create(this@ABCScenesForm, R.raw.no)
						playAudioAsync(player)
					}
				}

				override fun onAnimationRepeat(animation: Animator) {
				}

				override fun onAnimationStart(animation: Animator) {
				}
			})
			.playOn(scene2Boxes[cIndex].button)
	}

	private fun exitScreen() {
		finish()
	}

	// Scene 3: pick the picture whose word contains the letter
	private fun checkAnswer(pictureWord:String) {
		// Ignored while a correct answer is on screen.
		if (locked) return

		val word = pictureWord.trim().lowercase()
		val choice = strChar.trim().lowercase()
		// A match anywhere counts: with the letter r, a word with r at its end passes as well as
		// one starting with r.
		if(word.contains(choice)) {
			locked = true
			// correct choice
			scene3ResultLayout.setBackgroundResource(R.drawable.success_pane)
			scene3ResultText.text = pictureWord
			// Only the praise clip is used here; the returned word is dropped and the picture word
			// is shown.
			pickPraise(true)
		}
		else {
			// Stays unlocked so the other picture can still be tried.
			locked = false
			// wrong choice
			scene3ResultLayout.setBackgroundResource(R.drawable.wrong_pane)
			scene3ResultText.text = "WRONG - TRY AGAIN"

			player = MediaPlayer.create(this, R.raw.nono)
			playAudioAsync(player)
		}
		val techniques = Techniques.BounceInLeft
		val viewBounce = scene3ResultLayout
		YoYo.with(techniques)
			.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(800)
			.repeat(0)
			.withListener(object : Animator.AnimatorListener {
				override fun onAnimationCancel(animation: Animator) {
				}

				override fun onAnimationEnd(animation: Animator) {
					// Only a correct answer advances, 2 s after the pane lands; after a wrong one
					// the pane just stays up.
					if (locked)  // go on to the next pair
						Handler().postDelayed(SceneThreeCompleteRunnable(this@ABCScenesForm), 2000)
				}

				override fun onAnimationRepeat(animation: Animator) {
				}

				override fun onAnimationStart(animation: Animator) {
					// Posted rather than set directly, so the pane turns visible on the next
					// main-thread pass after the bounce starts.
					Handler().post(
						SceneThreeResultRunnable(
							this@ABCScenesForm
						)
					)
				}
			})
			.playOn(viewBounce)
	}

	/**
	 * Requires the character extra and reads level. The lateinit views and scene1Buttons are bound
	 * before showReviewScene, because every scene method uses them.
	 */
	override fun onCreate(savedInstanceState:Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.form_abc_scenes)

		initDatabase(this)

		strChar = intent.extras!!.getString("character")!!
		level = intent.extras!!.getInt("level")
		strCharAudio = strChar
		if(strChar == "ñ") strCharAudio = "nn"
		val txt = findViewById<TextView>(R.id.form_title)
		txt.text = "Letter '" + strChar.lowercase() + "'"
		(findViewById<View>(R.id.form_title) as TextView).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
		(findViewById<View>(R.id.score) as? TextView)?.typeface = typeface

		continueButton1 = findViewById<Button>(R.id.btnContinue1)
		continueButton1.typeface = typeface
		continueButton1.setOnClickListener(this)

		// set up click handler for these buttons
		findViewById<Button>(R.id.btnContinue2).setOnClickListener(this)
		findViewById<Button>(R.id.btnContinue3).setOnClickListener(this)
		findViewById<Button>(R.id.btnContinue4).setOnClickListener(this)
		findViewById<Button>(R.id.btnContinueReward).setOnClickListener(this)

		(findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
		(findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

		// Find a reference to the ViewFlipper
		viewFlipper = findViewById<ViewFlipper>(R.id.viewFlipper)
		textInfo1 = findViewById<TextView>(R.id.text_info_1)
		textInfo1.typeface = typeface
		textExample1 = findViewById<TextView>(R.id.text_example_1)
		textExample1.typeface = typeface
		textExample2 = findViewById<TextView>(R.id.text_example_2)
		textExample2.typeface = typeface
		textInfo2 = findViewById<TextView>(R.id.text_info_2)
		textInfo2.typeface = typeface
		textInfo3 = findViewById<TextView>(R.id.text_info_3)
		textInfo3.typeface = typeface
		textInfo4 = findViewById<TextView>(R.id.text_info_4)
		textInfo4.typeface = typeface
		findViewById<TextView>(R.id.text_scene3_result).typeface = typeface
		// set up buttons
		scene1Buttons = ArrayList<Button>()
		scene1Buttons.add(findViewById<Button>(R.id.btnChar1))
		scene1Buttons.add(findViewById<Button>(R.id.btnChar2))
		scene1Buttons.add(findViewById<Button>(R.id.btnChar3))
		scene1Buttons.add(findViewById<Button>(R.id.btnChar4))
		scene1Buttons.add(findViewById<Button>(R.id.btnChar5))
		// Colours are created once here; setupScene1Buttons reshuffles this same list on every
		// deal.
		initScene1Colors()
		findViewById<Button>(R.id.btnPlayAgain4).setOnClickListener(this)
		findViewById<Button>(R.id.btnPlayAgain3).setOnClickListener(this)
		findViewById<Button>(R.id.btnPlayAgain2).setOnClickListener(this)
		findViewById<Button>(R.id.btnPlayAgain1).setOnClickListener(this)
		for (i in 0 until scene1Buttons.size) {
			scene1Buttons[i].setOnClickListener(this)
			scene1Buttons[i].typeface = typeface
			scene1Buttons[i].includeFontPadding = false
		}

		// The lesson opens on the review card, whose continue button leads to scene 1.
		showReviewScene()
		updateScore()

		// Banner and interstitial loading start only when the ads-removed flag is 0.
		if(Prefs.getAdsRemoved(this) == 0) {
			loadBannerAd()
			loadInterstitialAd()
		}
	}

	public override fun onDestroy() {
		super.onDestroy()
		// adView stays null when ads are removed, so each lifecycle call to it is skipped then.
		adView?.destroy()
	}

	public override fun onPause() {
		super.onPause()
		adView?.pause()
	}

	public override fun onResume() {
		super.onResume()
		try {
			// Exceptions from resuming the banner are caught and ignored.
			adView?.resume()
		} catch (_: Exception) {
		}
	}

	/**
	 * Child 3. Clears the lock and finds, hides both end buttons, resets seven empty gem frames
	 * and builds a fresh shuffled grid with a new adapter; play again calls this same method.
	 */
	private fun showScene4() {
		// load scene 4 resources
		viewFlipper.displayedChild = 3

		locked = false
		matchCount = 0
		findViewById<Button>(R.id.btnContinue4).visibility = View.GONE
		findViewById<Button>(R.id.btnPlayAgain4).visibility = View.GONE
		gridScene4 = findViewById<GridView>(R.id.gridScene4)
		textInfo4.text = "Find the letter '" + strChar.lowercase() + "'"
		scene4Gems = ArrayList<ImageView>()
		scene4Gems.add(findViewById<ImageView>(R.id.imgGem1))
		scene4Gems.add(findViewById<ImageView>(R.id.imgGem2))
		scene4Gems.add(findViewById<ImageView>(R.id.imgGem3))
		scene4Gems.add(findViewById<ImageView>(R.id.imgGem4))
		scene4Gems.add(findViewById<ImageView>(R.id.imgGem5))
		scene4Gems.add(findViewById<ImageView>(R.id.imgGem6))
		scene4Gems.add(findViewById<ImageView>(R.id.imgGem7))
		for (i in 0 until scene4Gems.size) loadResourceImageView(this, scene4Gems[i], R.drawable.gem_frame, 100, 100)
		initScene4Data()
		scene4GridAdapter = GridAdapter(this, R.layout.row_grid_scene4, scene4Data)
		gridScene4.adapter = scene4GridAdapter
	}

	/**
	 * Child 4. Rebuilds the three aligned lists, tags the boxes 0 to 2 for onClick, hides
	 * stickers, points and continue, and shows closed boxes; unlocking lets awardBonusPoints
	 * accept one pick.
	 */
	private fun showAwardScreen() {
		viewFlipper.displayedChild = 4
		locked = false
		awardGiftBoxes = ArrayList<ImageButton>()
		awardGiftBoxes.add(findViewById<ImageButton>(R.id.btnGiftBox1))
		awardGiftBoxes.add(findViewById<ImageButton>(R.id.btnGiftBox2))
		awardGiftBoxes.add(findViewById<ImageButton>(R.id.btnGiftBox3))
		awardGiftBoxes[0].tag = 0
		awardGiftBoxes[1].tag = 1
		awardGiftBoxes[2].tag = 2
		awardStickers = ArrayList<ImageView>()
		awardStickers.add(findViewById<ImageView>(R.id.imgSticker1))
		awardStickers.add(findViewById<ImageView>(R.id.imgSticker2))
		awardStickers.add(findViewById<ImageView>(R.id.imgSticker3))
		awardBonusPoints = ArrayList<TextView>()
		awardBonusPoints.add(findViewById<TextView>(R.id.textPoint1))
		awardBonusPoints.add(findViewById<TextView>(R.id.textPoint2))
		awardBonusPoints.add(findViewById<TextView>(R.id.textPoint3))
		val btn = findViewById<Button>(R.id.btnContinueReward)
		btn.visibility = View.INVISIBLE
		findViewById<TextView>(R.id.text_award_info).typeface = typeface

		// set up the listeners
		for (box in awardGiftBoxes) box.setOnClickListener(this)

		// set up bonus points text
		for (points in awardBonusPoints) {
			points.visibility = View.INVISIBLE
			points.typeface = typeface
		}
		// set up stickers placement
		for (sticker in awardStickers) sticker.visibility = View.INVISIBLE
		// place three boxes covering the stickers
		loadResourceImageButton(this, awardGiftBoxes[0], R.drawable.giftbox1, 150, 150)
		loadResourceImageButton(this, awardGiftBoxes[1], R.drawable.giftbox2, 150, 150)
		loadResourceImageButton(this, awardGiftBoxes[2], R.drawable.giftbox3, 150, 150)
	}

	/**
	 * Picks a praise word with randomInRange(0, 6) and plays its clip only when bPlaySound is
	 * true; any value outside the cases falls back to AMAZING with no sound.
	 */
	private fun pickPraise(bPlaySound:Boolean):String {
		val index = randomInRange(0, 6)
		when (index) {
			0 -> {
				if(bPlaySound) {
					player = MediaPlayer.create(this, R.raw.amazing)
					playAudioAsync(player)
				}
				return "AMAZING"
			}
			1 -> {
				if(bPlaySound) {
					player = MediaPlayer.create(this, R.raw.welldone)
					playAudioAsync(player)
				}
				return "WELL-DONE"
			}
			2 -> {
				if(bPlaySound) {
					player = MediaPlayer.create(this, R.raw.correct)
					playAudioAsync(player)
				}
				return "CORRECT"
			}
			3 -> {
				if(bPlaySound) {
					player = MediaPlayer.create(this, R.raw.good)
					playAudioAsync(player)
				}
				return "GOOD"
			}
			4 -> {
				if(bPlaySound) {
					player = MediaPlayer.create(this, R.raw.awesome)
					playAudioAsync(player)
				}
				return "AWESOME"
			}
			5 -> {
				if(bPlaySound) {
					player = MediaPlayer.create(this, R.raw.nice)
					playAudioAsync(player)
				}
				return "NICE"
			}
			6 -> {
				if(bPlaySound) {
					player = MediaPlayer.create(this, R.raw.wonderful)
					playAudioAsync(player)
				}
				return "WONDERFUL"
			}
		}
		return "AMAZING"
	}

	/**
	 * Posted from the result pane's bounce start to make the pane visible; as a nested class it
	 * reaches the form's private members through the held reference.
	 */
	private class SceneThreeResultRunnable(private val form: ABCScenesForm): Runnable {
		override fun run() {
			form.scene3ResultLayout.visibility = View.VISIBLE
		}
	}

	/**
	 * Runs 2 s after a correct picture to load the next set.
	 */
	private class SceneThreeCompleteRunnable(private val form: ABCScenesForm): Runnable {
		override fun run() {
			form.advanceScene3()
		}
	}

	/**
	 * Runs 3 s after the seventh grid find to offer continue or replay.
	 */
	private class SceneFourButtonsRunnable(private val form: ABCScenesForm): Runnable {
		override fun run() {
			form.findViewById<View>(R.id.btnContinue4).visibility = View.VISIBLE
			form.findViewById<View>(R.id.btnPlayAgain4).visibility = View.VISIBLE
		}
	}

	/**
	 * Runs 3 s after the sixth correct chest to offer continue or replay.
	 */
	private class SceneTwoButtonsRunnable(private val form: ABCScenesForm): Runnable {
		override fun run() {
			form.findViewById<View>(R.id.btnContinue2).visibility = View.VISIBLE
			form.findViewById<View>(R.id.btnPlayAgain2).visibility = View.VISIBLE
		}
	}

	/**
	 * Deals a fresh round through prepareScene2, which also clears locked.
	 */
	private class SceneTwoCompleteRunnable(private val form: ABCScenesForm): Runnable {
		override fun run() {
			form.prepareScene2()
		}
	}

	/**
	 * Advances scene 1 when a tapped letter's zoom-out ends; button is the view that zoomed away.
	 */
	private class SceneOneAdvanceListener(private val button: TextView, private val form: ABCScenesForm): Animator.AnimatorListener {

		override fun onAnimationCancel(p0: Animator) {
		}

		override fun onAnimationEnd(p0: Animator) {
			button.visibility = View.INVISIBLE
			++form.selectedIndex
			// With five buttons, the fifth tap raises selectedIndex to 5, so the continue button
			// appears instead of another letter.
			if (form.selectedIndex < form.scene1Buttons.size) {
				// show the next letter button
				val next = form.scene1Buttons[form.selectedIndex]
				next.visibility = View.VISIBLE
				form.bounceView(next)
				return
			}
			form.continueButton1.visibility = View.VISIBLE
			YoYo.with(Techniques.BounceIn)
				.pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
				.interpolate(AccelerateDecelerateInterpolator())
				.delay(0)
				.duration(800)
				.repeat(0)
				.playOn(form.continueButton1)
		}

		override fun onAnimationRepeat(p0: Animator) {
		}

		override fun onAnimationStart(p0: Animator) {
		}
	}

	/**
	 * Completes a gift pick when the chosen sticker's zoom ends: shows its points, refreshes the
	 * score, opens the other two boxes and offers continue.
	 */
	private class StickerRewardListener(private val form: ABCScenesForm, private val which: Int): Animator.AnimatorListener {

		override fun onAnimationCancel(p0: Animator) {
		}

		override fun onAnimationEnd(p0: Animator) {
			form.awardBonusPoints[which].visibility = View.VISIBLE
			form.updateScore()
			form.revealOtherGifts(which)
			form.findViewById<Button>(R.id.btnContinueReward).visibility = View.VISIBLE
		}

		override fun onAnimationRepeat(p0: Animator) {
		}

		override fun onAnimationStart(p0: Animator) {
		}
	}
}
