/*
 * Runs a word-unscramble game. Each Italian word or phrase of up to three parts is laid out as
 * rows of letter tiles in shuffled order, and the player swaps tiles two at a time until the rows
 * spell it, while the translation is shown above. onCreate reads the mode from the launching
 * intent, loads and filters the word list, then calls advanceWord, which builds the rows through
 * fillWordRow and shuffleLetters. answer_click swaps tiles and calls checkAnswer; a match or the
 * end of the countdown leads to finishWord and its overlay. In topic mode a 90-second
 * ProgressTimer runs for each word and solved words are stored. In course mode the game stops
 * after a share of the words, showResult displays a cup, and the continue button opens the match
 * game, after an interstitial ad if one has loaded.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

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

import java.util.Collections
import java.util.Locale

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

import nl.dionsegijn.konfetti.KonfettiView

import app.vocab.FontLoader
import app.vocab.GlideApp
import app.vocab.Prefs
import app.vocab.Topic
import app.vocab.TopicQuestion
import app.vocab.accumulateHours
import app.vocab.adaptiveBannerSize
import app.vocab.animateBounce
import app.vocab.animateTada
import app.vocab.getCounter
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.loadCourseWords
import app.vocab.loadResourceImageButton
import app.vocab.loadResourceImageView
import app.vocab.playAudio
import app.vocab.playAudioAsync
import app.vocab.setCounter
import app.vocab.showConfettiRain
import app.vocab.showInfoDialog
import app.vocab.sortPassedWordsLast
import app.vocab.wordsForTopic

/**
 * Implements View.OnClickListener so that onClick handles the back, next, listen and
 * course-continue buttons; letter tiles get their own lambda listeners in fillWordRow.
 */
class ShuffledWordForm : AppCompatActivity(), View.OnClickListener {
  /**
   * Each row holds the tiles of one space-separated part of the Italian text; the second and third
   * rows stay empty for shorter phrases.
   */
  private var firstWordLayout: LinearLayout? = null
  private var secondWordLayout: LinearLayout? = null
  private var thirdWordLayout: LinearLayout? = null

  private var listenButton: ImageButton? = null
  private var scoreText: TextView? = null
  private var infoText: TextView? = null
  private var progressBar: ProgressBar? = null
  /**
   * After onCreate this holds only the filtered, shuffled words, with already passed words moved
   * last when loading them from the database succeeds.
   */
  private var questions: ArrayList<TopicQuestion>? = null
  /**
   * Shown by finishWord with the result text and next button, and hidden again when the next word
   * starts.
   */
  private var overlayLayout: RelativeLayout? = null

  private var starImage: ImageView? = null

  /**
   * Index into questions of the word on screen; onCreate sets it to -1 so the first advanceWord
   * shows index 0.
   */
  private var currentIndex = 0
  /**
   * Once true, answer_click ignores taps until advanceWord resets it for the next word.
   */
  private var answered = false
  private var timerExpired = false
  /**
   * Set by checkAnswer or onTimeOver just before finishWord, and selects its COMPLETED or TIME
   * OVER branch.
   */
  private var wordCompleted = false
  private lateinit var topic: String
  private lateinit var courseTitle: String
  private lateinit var player: MediaPlayer
  private var adView: AdView? = null
  /**
   * Built once in onCreate, started for each word only in topic mode, and cancelled in finishWord.
   */
  private var countdownTimer: ProgressTimer? = null
  /**
   * Filled from screenDiagonalInches in onCreate; above 4.7 the tiles get larger gaps and
   * computeTileSizes picks the larger text size.
   */
  private var screenSizeInches = 0.0
  private var timeLimitMillis = 90 * 1000
  private val timerInterval = 100 // 0.1 sec

  // tile size in pixels
  private var tileSize = 50

  // tile text size
  private var tileTextSize = 30

  // =========================
  // COURSE MODE VARIABLES
  // =========================
  private lateinit var courseResultLayout: RelativeLayout
  private lateinit var nextCourseButton: Button
  /**
   * True only when the intent carries "called_from_course" set to true. It chooses the word
   * source, the time limit, whether the timer runs, and what happens after the last needed word.
   */
  private var fromCourse = false
  private var courseId: Int = 0

  /**
   * Set by the load callback and cleared again once the ad is shown, fails to show or is
   * dismissed, so a loaded ad is used only once.
   */
  private var interstitialAd: InterstitialAd? = null

  // =========================
  // LOAD INTERSTITIAL AD
  // =========================
  private fun loadInterstitialAd() {
    // Exceptions and missing ad classes are caught, so the screen still works when no ad can be
    // requested.
    try {
      val adRequest = AdRequest.Builder().build()

      // Loading is asynchronous. Until onAdLoaded runs, interstitialAd stays null and the continue
      // button goes straight to startMatchGame.
      InterstitialAd.load(
        this,
        "YOUR_INTERSTITIAL_AD_UNIT_ID",
        adRequest,
        object : InterstitialAdLoadCallback() {

          override fun onAdLoaded(ad: InterstitialAd) {
            this@ShuffledWordForm.interstitialAd = ad
          }

          override fun onAdFailedToLoad(error: LoadAdError) {
            this@ShuffledWordForm.interstitialAd = null
          }
        }
      )
    } catch (e: Exception) {
    } catch (e: NoClassDefFoundError) {
    }
  }

  // =========================
  // SHOW INTERSTITIAL THEN NEXT GAME
  // =========================
  private fun showInterstitialAd() {
    // The callback is attached before show. Every outcome drops the reference, but only dismissal
    // moves on to the match game.
    interstitialAd?.fullScreenContentCallback =
      object : FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
          interstitialAd = null
          startMatchGame()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
          interstitialAd = null
        }

        override fun onAdShowedFullScreenContent() {
          interstitialAd = null
        }
      }

    interstitialAd?.show(this)
  }

  // =========================
  // START MATCH GAME
  // =========================
  private fun startMatchGame() {
    val intent = Intent(this, MatchGameNewForm::class.java)

    // With FLAG_ACTIVITY_NO_HISTORY, the started activity is not kept in the back stack once the
    // user leaves it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

    // These extras start the match game at level 2 with 6 words, flagged as coming from the same
    // course, with its id and title.
    intent.putExtra("level", 2)
    intent.putExtra("called_from_course", true)
    intent.putExtra("course_id", courseId)
    intent.putExtra("words_count", 6)
    intent.putExtra("course_title", courseTitle)

    startActivity(intent)
  }

  // =========================
  // ADVANCE TO NEXT WORD
  // =========================

  private fun advanceWord() {
    // Hides the course result panel before the next word, in case it is showing.
    courseResultLayout.visibility = View.INVISIBLE
    // Checks for the last word. With an empty list, currentIndex -1 meets size - 1 = -1, so the
    // end is reached before any word is shown.
    if (currentIndex >= questions!!.size - 1) {
      if (fromCourse) {
        showResult(true)
      } else {
        // In topic mode a dialog announces the end, and its confirm button closes this screen.
        val finalMsgDialog = showInfoDialog(this, "AWESOME! You've finished all words.", 140)
        val contButton = finalMsgDialog.findViewById<View>(R.id.btnYES) as TextView
        contButton.setOnClickListener {
          closeScreen()
          finalMsgDialog.dismiss()
        }
      }
    }
    else {
    if (fromCourse) {
        // A course needs 40% of its words, rounded, and at least 2. For example, 10 words give 4,
        // so the result appears once the word at index 4 is done; 3 words give 1.2, which rounds
        // to 1 and is raised to 2.
        val required =
          (questions!!.size * 0.4).roundToInt().let {
            if (it < 2) 2 else it
          }

        if (currentIndex >= required) {
          showResult(true)
          return
        }
      }
      // Per-word state and the old tiles are cleared before the index moves on, so taps on stale
      // tiles cannot count against the new word.
      answered = false
      firstWordLayout?.removeAllViews()
      secondWordLayout?.removeAllViews()
      thirdWordLayout?.removeAllViews()
      overlayLayout!!.visibility = View.INVISIBLE
      currentIndex++
      resetFadeAnimation()
      var question = questions!![currentIndex]
      showWord(question)
      val italian = question.italian
      // split on a single space always yields at least one token, so tokens[0] exists; the filter
      // in onCreate allows at most three tokens.
      val tokens = italian.split(" ")
      fillWordRow(firstWordLayout, tokens[0])
      if (tokens.size >= 2) {
        fillWordRow(secondWordLayout, tokens[1])
      }
      if (tokens.size >= 3) {
        fillWordRow(thirdWordLayout, tokens[2])
      }
      if (!fromCourse) {
        // CountDownTimer.start counts again from the full limit, so each word gets the whole 90
        // seconds.
        countdownTimer!!.start()
      }
    }
  }

  /**
   * Must run before advanceWord, which touches the lateinit courseResultLayout; onCreate calls it
   * first.
   */
  private fun setupCourseResultViews() {
    courseResultLayout = findViewById(R.id.relCourseResult)
    courseResultLayout.visibility = View.INVISIBLE

    var tv = findViewById<TextView>(R.id.textLargeMsg)
    tv.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
    tv = findViewById(R.id.textSmallMsg)
    tv.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
    val b = findViewById<Button>(R.id.btnCourseNext)
    nextCourseButton = b
    b.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
    b.setOnClickListener(this)
  }

  /**
   * Needs starImage to be bound already, since the star picture is loaded into it here.
   */
  private fun setupBonusViews() {
    var btn = findViewById<View>(R.id.correctText) as TextView
    btn.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

    btn = findViewById<View>(R.id.bonusText) as TextView
    btn.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

    GlideApp.with(this)
      .load(Uri.parse("file:///android_asset/images/star1_1.png"))
      .into(
        starImage!!
      )

    val coinView = findViewById<View>(R.id.coinbonusContainer)
    animateTada(coinView)
    val btnNext = findViewById<View>(R.id.nextWord)
    animateBounce(btnNext)
  }

  private fun animateStar() {
    // The star only rotates when finishWord has made it visible, which happens for a solved word.
    if (starImage!!.visibility == View.VISIBLE) {
      val shake: Animation = AnimationUtils.loadAnimation(this, R.anim.rotate)
      starImage!!.startAnimation(shake) // starting the animation
    }

    val coinView = findViewById<View>(R.id.coinbonusContainer)
    // Raises the coin container above its siblings so it stays visible over the overlay.
    coinView.bringToFront()
  }

  // =========================
  // SHOW RESULT
  // =========================
  private fun showResult(success: Boolean) {
    // Shows the course result panel and hides the overlay and all three tile rows.
    courseResultLayout.visibility = View.VISIBLE
    overlayLayout!!.visibility = View.INVISIBLE

    // Hide current screen views
    firstWordLayout!!.visibility = View.INVISIBLE

    // Hide word tiles
    secondWordLayout!!.visibility = View.INVISIBLE
    thirdWordLayout!!.visibility = View.INVISIBLE
    if (success) {
      loadResourceImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wincup, 200, 200)
      nextCourseButton.visibility = View.INVISIBLE
      nextCourseButton.setBackgroundResource(R.drawable.button_bgr_green)
      nextCourseButton.setText("CONTINUE")
      // show the continue button after 3 seconds
      val h = Handler()
      // The continue button stays invisible for 3000 ms. YoYo's onStart makes it visible just as
      // its bounce-in starts.
      h.postDelayed(object : Runnable {
        override fun run() {
          YoYo
            .with(Techniques.BounceInDown)
            .pivot(
              YoYo.CENTER_PIVOT,
              YoYo.CENTER_PIVOT
            )
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .onStart { nextCourseButton.visibility = View.VISIBLE }
            .playOn(nextCourseButton)
        }
      }, 3000)

      // set welcome message
      var tv = findViewById<TextView>(R.id.textLargeMsg)
      tv.setText("WELL-DONE")
      tv = findViewById(R.id.textSmallMsg)
      tv.setText("")
      findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(46, 198, 70))
      // Play crowd sound
      player = MediaPlayer.create(this, R.raw.clapping)
      player.playAudioAsync()
      // Stored course progress is written only when this course's id is above the stored value.
      if (courseId > Prefs.getCourseProgress(this)) {
        Prefs.setCourseProgress(this, 4)
      }
      val konfettiView = findViewById<KonfettiView>(R.id.viewKonfetti)
      showConfettiRain(konfettiView)
    } else {
      loadResourceImageView(this, findViewById(R.id.imgCourseResult), R.drawable.wrongface2, 200, 200)
      nextCourseButton.setBackgroundResource(R.drawable.button_bgr_red)
      nextCourseButton.setText("Try again")
      var tv = findViewById<TextView>(R.id.textLargeMsg)
      tv.setText("FAIL")
      tv = findViewById(R.id.textSmallMsg)
      tv.setText("You have to pass all words")
      findViewById<TextView>(R.id.textLargeMsg).setTextColor(Color.rgb(215, 20, 27))
      // Play fail sound
      player = MediaPlayer.create(this, R.raw.fail)
      player.playAudioAsync()
    }
    YoYo
      .with(Techniques.BounceIn)
      .pivot(
        YoYo.CENTER_PIVOT,
        YoYo.CENTER_PIVOT
      )
      .interpolate(AccelerateDecelerateInterpolator())
      .delay(0)
      .duration(700)
      .repeat(0)
      .playOn(findViewById(R.id.imgCourseResult))
  }

  // =========================
  // NEXT BUTTON
  // =========================
  fun next_click(v: View) {
    // Also reached from onClick for the nextWord button.
    advanceWord()
  }

  // =========================
  // FINISH WORD
  // =========================
  private fun finishWord() {
    // Cancelling first stops a running countdown from later calling onTimeOver for a word that is
    // already finished.
    countdownTimer!!.cancel()
    if (wordCompleted) {
      var tv = findViewById<View>(R.id.correctText) as TextView
      tv.setText("COMPLETED")
      tv.setTextColor(Color.rgb(58, 173, 73))
      starImage?.visibility = View.VISIBLE
      player = MediaPlayer.create(this, R.raw.worddone)
      player.playAudioAsync()
      // A solved word adds 5 to both the stored score and the counter; updateScoreText then
      // refreshes the label from Prefs.
      Prefs.addScore(this, 5)
      setCounter(getCounter() + 5)
      accumulateHours(this)
      tv = findViewById<View>(R.id.bonusText) as TextView
      tv.setText("+5")
      updateScoreText()
      overlayLayout!!.alpha = 1f
      // The rows are brought in front of the overlay so the solved tiles stay visible, and
      // highlightRow then colours them green.
      firstWordLayout?.bringToFront()
      secondWordLayout?.bringToFront()
      thirdWordLayout?.bringToFront()
      animateStar()
      highlightRow(firstWordLayout)
      highlightRow(secondWordLayout)
      highlightRow(thirdWordLayout)
      dimOverlay()
    } else {
      var tv = findViewById<View>(R.id.correctText) as TextView
      tv.setText("TIME OVER")
      tv.setTextColor(Color.rgb(221, 61, 55))
      starImage?.visibility = View.INVISIBLE
      tv = findViewById<View>(R.id.bonusText) as TextView
      tv.setText("+0")
    }
    animateStar()
    // The overlay with the result and the next button appears in both outcomes.
    overlayLayout!!.visibility = View.VISIBLE
  }

  // =========================
  // TIME OVER
  // =========================
  private fun onTimeOver() {
    // answered = true blocks further tile taps, and wordCompleted = false selects the TIME OVER
    // branch of finishWord.
    wordCompleted = false
    answered = true
    // make error sound
    player = MediaPlayer.create(this, R.raw.fail)
    player.playAudioAsync()
    finishWord()
  }

  // =========================
  // HANDLE ANSWER
  // =========================
  private var selectedTile: TextView? = null

  fun answer_click(v: View) {
    // Taps after the word is solved or timed out do nothing.
    if (answered) {
      return
    }
    if (selectedTile == null) {
      // The first tap only marks a tile. If the view is not a TextView, nothing is selected.
      selectedTile = if (v is TextView) v else null
      selectedTile?.setBackgroundResource(R.drawable.selectedbutton)
    } else {
      val clicked = v as TextView
      val clickedText = clicked.text.toString()
      val selectedText = selectedTile?.text.toString()
      // Only the letters are exchanged; the tiles themselves stay in place. Tapping the selected
      // tile again swaps it with itself, which leaves the letters unchanged and clears the
      // selection.
      clicked.setText(selectedText)
      selectedTile?.setText(clickedText)
      selectedTile?.setBackgroundResource(R.drawable.blankbutton)

      YoYo
        .with(Techniques.StandUp)
        .pivot(
          YoYo.CENTER_PIVOT,
          YoYo.CENTER_PIVOT
        )
        .interpolate(AccelerateDecelerateInterpolator())
        .delay(0)
        .duration(700)
        .repeat(0)
        .playOn(selectedTile)

      YoYo
        .with(Techniques.StandUp)
        .pivot(
          YoYo.CENTER_PIVOT,
          YoYo.CENTER_PIVOT
        )
        .interpolate(AccelerateDecelerateInterpolator())
        .delay(0)
        .duration(700)
        .repeat(0)
        .playOn(v)

      // The selection is cleared before checking, so the next tap starts a new pair.
      selectedTile = null
      // The answer is checked after every swap, so the word completes on the swap that puts the
      // last letter in place.
      checkAnswer()
    }
  }

  /**
   * Computes the diagonal from pixel counts and physical dpi. For example, 1080 x 2340 pixels at
   * 420 dpi gives 2.57 by 5.57 inches, and sqrt(6.61 + 31.04) is about 6.14 inches.
   */
  private fun screenDiagonalInches(): Double {
    val dm = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(dm)
    val widthPixels = dm.widthPixels
    val heightPixels = dm.heightPixels
    val dpiX = dm.xdpi
    val dpiY = dm.ydpi
    val widthInches = widthPixels.toDouble() / dpiX
    val heightInches = heightPixels.toDouble() / dpiY
    val diagonalInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
    return diagonalInches
  }

  private fun computeTileSizes() {
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    val screenWidth = size.x
    // One eighth of the width minus 10 pixels; a 1080-pixel width gives 125.
    tileSize = screenWidth / 8 - 10
    // set text size for tiles
    tileTextSize = 30 // default for normal screens

    if (screenSizeInches > 4.7f) {
      tileTextSize = 40
    }
  }

  // =========================
  // READ ROW TEXT
  // =========================
  private fun getFirstRowText(): String {
    // Only children with a tag count. fillWordRow tags every letter tile with 1, so other views in
    // the row are skipped. The second and third rows are read the same way.
    var result = ""
    val count = firstWordLayout!!.childCount
    for (i in 0 until count) {
      val tv = firstWordLayout!!.getChildAt(i) as TextView
      if (tv.tag != null) {
        val txt = tv.text
        result += txt
      }
    }
    return result
  }

  private fun getSecondRowText(): String {
    var result = ""
    val count = secondWordLayout!!.childCount
    for (i in 0 until count) {
      val tv = secondWordLayout!!.getChildAt(i) as TextView
      if (tv.tag != null) {
        val txt = tv.text
        result += txt
      }
    }
    return result
  }

  private fun getThirdRowText(): String {
    var result = ""
    val count = thirdWordLayout!!.childCount
    for (i in 0 until count) {
      val tv = thirdWordLayout!!.getChildAt(i) as TextView
      if (tv.tag != null) {
        val txt = tv.text
        result += txt
      }
    }
    return result
  }

  private fun checkAnswer() {
    var f = getFirstRowText()
    val s = getSecondRowText()
    val t = getThirdRowText()
    // Non-empty rows are joined with single spaces, so "gatto" and "nero" become "gatto nero",
    // matching how advanceWord split the text.
    if (s.length > 0) f += " $s"
    if (t.length > 0) f += " $t"
    // With no letters in any row there is nothing to compare.
    if (f.equals("", true)) {
      return
    }
    var question = questions!![currentIndex]
    // The comparison ignores case, so any letter arrangement that spells the word counts, even if
    // it differs from the starting tile order.
    if (f.equals(question.italian, true)) {
      answered = true
      wordCompleted = true
      finishWord()
      if (!fromCourse) {
        // In topic mode the solved word is saved under the topic's table with the "16" marker.
        // onCreate reads the same table and marker to move passed words to the end.
        getDatabase()
          ?.addWord(questions!![currentIndex], topic.lowercase(Locale.getDefault()), "16")
      }
    }
  }

  private fun joinLetters(letters: ArrayList<String>): String {
    var out = ""
    for (c in letters) {
      out += c
    }
    return out
  }

  /**
   * Splits the word into one-letter strings and shuffles them. A result equal to the word,
   * ignoring case, is reshuffled, up to 10 attempts.
   */
  private fun shuffleLetters(word: String): String {
    val s: CharArray = word.toCharArray()
    val r = ArrayList<String>()
    for (c in s) {
      r.add(c.toString())
    }
    var count = 0
    while (true) {
      count++
      Collections.shuffle(r)
      // Stops on the first order that differs from the word, or after the tenth try. A one-letter
      // word or a word like "aa" can never differ, so it always runs the full 10 tries.
      if (!(joinLetters(r).equals(word, true) && count < 10)) break
    }

    return joinLetters(r)
  }

  override fun onBackPressed() {
    closeScreen()
    return
  }

  private fun resetFadeAnimation() {
    val anim: Animation = AlphaAnimation(
      1.0f,
      1.0f
    )
    anim.duration = 0
    anim.fillAfter = true
  }

  private fun dimOverlay() {
    val fade: Animation = AlphaAnimation(
      0.5f,
      0.5f
    )
    fade.duration = 0
    fade.fillAfter = true
  }

  private fun showWord(question: TopicQuestion) {
    // Shows the translation for the language code stored in Prefs; a code not listed leaves the
    // text empty.
    var translation_text = findViewById<TextView>(R.id.txtWord)
    val lang = Prefs.getLanguage(this)
    translation_text.text =
      when (lang) {
        "ar" -> question.arabic
        "bn" -> question.bengali
        "cs" -> question.czech
        "da" -> question.danish
        "de" -> question.german
        "en" -> question.english
        "es" -> question.spanish
        "fi" -> question.finnish
        "fr" -> question.french
        "gr" -> question.greek
        "he" -> question.hebrew
        "hi" -> question.hindi
        "hu" -> question.hungarian
        "id" -> question.indonesian
        "it" -> question.italian
        "ja" -> question.japanese
        "ko" -> question.korean
        "ms" -> question.malay
        "nb" -> question.norwegian
        "nl" -> question.dutch
        "po" -> question.polish
        "pt" -> question.portuguese
        "ro" -> question.romanian
        "ru" -> question.russian
        "sv" -> question.swedish
        "th" -> question.thai
        "tr" -> question.turkish
        "uk" -> question.ukrainian
        "vi" -> question.vietnamese
        "cns" -> question.chineseSimplified
        "cnt" -> question.chineseTraditional
        else -> ""
      }
  }

  /**
   * Uses !!, so the row must exist; all three rows are bound in onCreate.
   */
  private fun highlightRow(col: LinearLayout?) {
    val count = col!!.childCount
    for (i in 0 until count) {
      val tv = col.getChildAt(i) as TextView
      tv.setBackgroundResource(R.drawable.greenbutton)
    }
  }

  /**
   * Width for each tile is screen width / letters - 10, capped. For example, on a 1080-pixel
   * screen 5 letters give 206, capped at 1080 / 8 = 135. Nine letters give 110, capped at 1080 /
   * 10 - 10 = 98.
   */
  private fun fillWordRow(
    col: LinearLayout?,
    word: String,
  ) {
    val letters = shuffleLetters(word)
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    val tokenLen = letters.length
    var screenWidth = size.x
    var tileWidth = screenWidth / tokenLen - 10
    var maxTileWidth = screenWidth / 8
    // Words of 8 or more letters get a smaller cap so the whole row still fits across the screen.
    if (tokenLen >= 8) {
      when (tokenLen) {
        8 -> maxTileWidth = screenWidth / 9 - 10
        9 -> maxTileWidth = screenWidth / 10 - 10
        10 -> maxTileWidth = screenWidth / 11 - 10
        11 -> maxTileWidth = screenWidth / 12 - 10
      }
      if (screenSizeInches > 4.7f) {
      }
    }
    if (tileWidth >= maxTileWidth) {
      tileWidth = maxTileWidth
    }

    col?.removeAllViews()
    // add tiles
    for (i in 0 until letters.length) {
      val ltr: TextView = TextView(this)
      ltr.setBackgroundResource(R.drawable.blankbutton)
      ltr.setIncludeFontPadding(false)
      ltr.setText(letters[i].toString())
      ltr.setGravity(Gravity.CENTER)
      ltr.setTextColor(Color.rgb(255, 255, 255))
      val params = LinearLayout.LayoutParams(
          tileWidth,
          tileWidth
      )
      // The text auto-sizes from 1 to 200 dip to fill each square tile, so the font follows
      // tileWidth.
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
          ltr,
          1,
        200,
        1,
        TypedValue.COMPLEX_UNIT_DIP
      )
      // Only tiles after the first get a left gap: 18 pixels on screens over 4.7 inches, otherwise
      // 9.
      if (i > 0) {
        if (screenSizeInches > 4.7f) {
          params.leftMargin = 18
        } else {
          params.leftMargin = 9
        }
      }
      params.gravity = Gravity.CENTER
      ltr.setLayoutParams(params)
      ltr.setGravity(Gravity.CENTER)
      // The tag marks the view as a letter tile for the row-reading methods.
      ltr.setTag(1)
      ltr.setPadding(
          2, 2, 2,
          2
      )

      // Each tap plays the touch sound, then passes the tile to answer_click.
      ltr.setOnClickListener { view ->
        player = MediaPlayer.create(this, R.raw.touch)
        player.playAudioAsync()
        answer_click(view)
      }
      col?.addView(ltr)
    }
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.backbutton, R.id.relBack -> closeScreen()
      R.id.nextWord -> next_click(v)

      // Each tap creates a new MediaPlayer and plays the audio named by the current question.
      R.id.imgListen -> {
        player = MediaPlayer()
        val url = questions!![currentIndex].audioName
        playAudio(this, url, player)
      }

      R.id.btnCourseNext -> {
        // Shows the interstitial if one has loaded; its dismissal then opens the match game.
        // Otherwise the match game opens directly.
        if (interstitialAd != null) {
          showInterstitialAd()
        } else {
          startMatchGame()
        }
      }
    }
  }

  private fun closeScreen() {
    finish()
    return
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.form_shuffled_word)

    progressBar = findViewById(R.id.progressBar)

    topic = ""
    // The launch must carry extras, because extras!! is used here and for every later read.
    if (intent.extras!!.containsKey("called_from_course")) {
      fromCourse = intent.extras!!.getBoolean("called_from_course")
    }
    if (fromCourse) {
      courseId = intent.extras!!.getInt("course_id")

      courseTitle = intent.extras!!.getString("course_title")!!
      // Course mode sets a 1-second limit, but advanceWord does not start the timer in this mode,
      // so there is no countdown per word.
      timeLimitMillis = 1000
      progressBar!!.visibility = View.INVISIBLE
    } else {
      // Topic mode requires a "Topic" string extra; it selects both the word list and the database
      // table.
      topic = intent.extras!!.getString("Topic")!!
      timeLimitMillis = 90 * 1000
    }

    initDatabase(this)

    screenSizeInches = screenDiagonalInches()
    computeTileSizes()

    scoreText = findViewById<View>(R.id.score) as TextView
    scoreText!!.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

    infoText = findViewById<View>(R.id.txtInfo1) as TextView
    infoText!!.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

    firstWordLayout = findViewById<View>(R.id.relWord1) as? LinearLayout
    secondWordLayout = findViewById<View>(R.id.relWord2) as? LinearLayout
    thirdWordLayout = findViewById<View>(R.id.relWord3) as? LinearLayout

    overlayLayout = findViewById(R.id.relOverlay)
    overlayLayout!!.visibility = View.INVISIBLE

    val nextWordButton = findViewById<View>(R.id.nextWord) as Button
    nextWordButton.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))

    starImage = findViewById(R.id.star1)

    setupBonusViews()

    // Must come after progressBar is bound, because the timer's init block sets the bar's max and
    // progress.
    countdownTimer = ProgressTimer(timeLimitMillis.toLong(), timerInterval.toLong())
    findViewById<View>(R.id.backbutton).setOnClickListener(this)

    findViewById<View>(R.id.relBack).setOnClickListener(this)
    findViewById<View>(R.id.nextWord).setOnClickListener(this)

    // listen button
    listenButton = findViewById<View>(R.id.imgListen) as ImageButton
    loadResourceImageButton(this, listenButton!!, R.drawable.sound_2, 150, 150)
    listenButton!!.setOnClickListener(this)

    // form title
    var txt = findViewById<View>(R.id.form_title) as TextView
    txt.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
    val s: String?
    if (fromCourse) {
      s = intent.extras!!.getString("course_title")
    } else if (topic.equals("-", true)) {
      s = "Shuffled Word"
    } else {
      // Enum valueOf throws IllegalArgumentException unless topic exactly matches a constant name
      // of Topic.
      s = Topic.valueOf(topic).displayName
    }
    txt.text = s

    setupCourseResultViews()

    // Starts at -1 so that advanceWord moves to index 0 for the first word.
    currentIndex = -1
    answered = false
    questions =
      if (!fromCourse) {
        wordsForTopic(this, topic)
      } else {
        loadCourseWords(this, courseId)
      }
    val words = ArrayList<TopicQuestion>()

    // keep only words of up to three parts, each at most 9 letters and without hyphens
    for (q in questions!!) {
      // Keeps entries of one to three space-separated parts, each at most 9 characters with no
      // hyphen. For example, "buona notte" passes, while the 11-letter "arrivederci" and any
      // one-character entry are dropped.
      val tokens = q.italian.split(" ")
      var suitable = false
      if (tokens.size < 4 && q.italian.length > 1) {
        suitable = true
        for (t in tokens) {
          if (!(t.length <= 9 && t.indexOf("-") < 0)) {
            suitable = false
            break
          }
        }
      }
      if (suitable) {
        words.add(q)
      }
    }

    questions = words
    // words and questions are the same list, so this shuffle reorders questions too.
    Collections.shuffle(words)
    // Moves words already passed in this table to the end. Any exception is swallowed, leaving the
    // shuffled order.
    try {
      val db = getDatabase()!!

      val table = topic.trim().lowercase(Locale.getDefault())
      val passed = db.loadWords(table, "16")

      questions = sortPassedWordsLast(passed, questions!!)
    } catch (e: Exception) {
    }

    // Shows the first word, which needs the rows, overlay, timer and course views set up above.
    advanceWord()
    updateScoreText()
    loadResourceImageView(this, findViewById(R.id.imgLionBaby), R.drawable.lion_baby, 200, 200)
    loadResourceImageView(this, findViewById(R.id.imgMonkey), R.drawable.monkey_funny, 200, 200)
    // Ads are loaded only when the ads-removed flag is 0.
    if (Prefs.getAdsRemoved(this) == 0) {
      loadInterstitialAd()
      loadBannerAd()
    }
  }

  /**
   * Builds an adaptive banner inside adViewContainer; the listener hides it when loading fails and
   * shows it when an ad arrives.
   */
  private fun loadBannerAd() {
    try {
      val adContainer = findViewById<View>(R.id.adViewContainer) as LinearLayout
      adView = AdView(this)
      adView!!.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
      adView!!.setAdListener(
        object : AdListener() {
          override fun onAdFailedToLoad(errorCode: LoadAdError) {
            adView!!.visibility = View.GONE
          }

          override fun onAdLoaded() {
            adView!!.visibility = View.VISIBLE
          }
        }
      )
      adView!!.visibility = View.VISIBLE

      adContainer.addView(adView)

      val adRequest = AdRequest.Builder().build()

      // The size must be set before loadAd, so it is taken from adaptiveBannerSize first.
      val adSize = adaptiveBannerSize(this)
      adView!!.setAdSize(adSize)

      adView!!.loadAd(adRequest)
    } catch (e: NoClassDefFoundError) {
      // If creating or loading the banner throws, the view is hidden when it exists; otherwise the
      // method just returns.
      if (adView == null) return
      adView!!.visibility = View.GONE
    } catch (e: Exception) {
      if (adView == null) return
      adView!!.visibility = View.GONE
    }
  }

  /**
   * Counts down one word's time limit, ticking every timerInterval milliseconds, and drives
   * progressBar from full to empty.
   */
  private inner class ProgressTimer(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(
      millisInFuture,
      countDownInterval
    ) {
    override fun onTick(millisUntilFinished: Long) {
      // The bar shows the remaining milliseconds against a max of the full limit, so it drains as
      // time passes.
      progressBar!!.progress = millisUntilFinished.toInt()
    }

    override fun onFinish() {
      try {
        // Nothing happens once the activity is finishing, so a countdown that ends after the
        // screen closes does not play sounds or touch the views.
        if (isFinishing) return
        progressBar!!.progress = 0
        if (!timerExpired) onTimeOver()
      } catch (e: Exception) {
      }
    }

    init {
      // Runs during construction, so the bar is full before the first tick; for a 90-second limit
      // max and progress are 90000.
      progressBar!!.max = millisInFuture.toInt()
      progressBar!!.progress = millisInFuture.toInt()
    }
  }

  private fun updateScoreText() {
    // The label always shows the total stored in Prefs, not just this session's points.
    scoreText!!.text = Prefs.getScore(this).toString()
  }
}
