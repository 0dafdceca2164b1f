/*
 * Shows an alphabet lesson map: 26 lettered levels laid out two to a row, with each row
 * alternating its direction so the path zigzags down the list. onCreate builds the fixed lesson
 * table, then the explainer panel, list adapter, score and scroll position, all driven by the
 * level read from Prefs. onResume repeats the score, explainer and list refresh, so progress made
 * in a lesson shows when the user comes back. Tapping a letter, or the explainer's continue
 * button, starts ABCScenesForm with the letter and level as extras, but only for levels up to one
 * past the stored level. A banner ad is added only when Prefs reports ads as not removed.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R

import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.util.Locale

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.adaptiveBannerSize
import app.vocab.initDatabase
import app.vocab.loadResourceImageView
import app.vocab.showInfoDialog

@Suppress("DEPRECATION")
class ABCMapForm : AppCompatActivity, View.OnClickListener {

    constructor() : super()

    /**
     * Loaded while the activity object is being constructed, before onCreate; the same font is
     * applied to the explainer text, score and row buttons.
     */
    private val typeface: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private var adView: AdView? = null
    /**
     * Letter handed to ABCScenesForm by the continue button; it is set only in showExplainer's
     * first two branches, not when every lesson is done.
     */
    private lateinit var currentChar: String
    /**
     * Highest level number in the table; it is also the cutoff for the "all lessons completed"
     * explainer and for the continue button.
     */
    private val maxLevel = 26
    private lateinit var lessonList: ListView
    private lateinit var adapter: LessonAdapter
    private lateinit var explainerLayout: RelativeLayout
    private lateinit var explainerText: TextView
    private lateinit var lessons: ArrayList<LessonItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_abcmap)
        initDatabase(this)

        explainerLayout = findViewById(R.id.relExplainer)
        explainerText = findViewById(R.id.txtExplain)
        explainerText.setTypeface(typeface)

        RequestManagers.getManagerFromFragment(this)
            .load(Uri.parse("file:///android_asset/images/explainer.png"))
            .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(160, 160))
            .into(findViewById<ImageView>(R.id.imgExplainer))

        findViewById<TextView>(R.id.form_title).typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.score) as? TextView)?.typeface = typeface

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnExplainerContinue).setOnClickListener(this)
        findViewById<Button>(R.id.btnCloseExplainer).setOnClickListener(this)

        lessonList = findViewById(R.id.lstList)
        populateLessons()
        showExplainer()
        setupList()
        updateScore()
        scrollToCurrentLesson()

        // Zero from Prefs means ads are still shown, so no AdView is ever created otherwise and
        // the lifecycle calls on adView stay null-safe no-ops.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    private fun populateLessons() {
        lessons = ArrayList()
        // Each row holds two consecutive levels. Style 1 rows put the lower level on the left and
        // style 2 rows put it on the right, so levels 1..26 run a→b, then c←d, then e→f and so on,
        // matching the two row backgrounds.
        lessons.add(LessonItem(1, 2, "a", "b", 1))
        lessons.add(LessonItem(4, 3, "d", "c", 2))
        lessons.add(LessonItem(5, 6, "e", "f", 1))
        lessons.add(LessonItem(8, 7, "h", "g", 2))
        lessons.add(LessonItem(9, 10, "i", "j", 1))
        lessons.add(LessonItem(12, 11, "l", "k", 2))
        lessons.add(LessonItem(13, 14, "m", "n", 1))
        lessons.add(LessonItem(16, 15, "p", "o", 2))
        lessons.add(LessonItem(17, 18, "q", "r", 1))
        lessons.add(LessonItem(20, 19, "t", "s", 2))
        lessons.add(LessonItem(21, 22, "u", "v", 1))
        lessons.add(LessonItem(24, 23, "x", "w", 2))
        lessons.add(LessonItem(25, 26, "y", "z", 1))
    }

    /**
     * Errors while building the adapter are swallowed, which leaves adapter uninitialized;
     * onResume's try block then absorbs the failing notifyDataSetChanged.
     */
    private fun setupList() {
        try {
            adapter = LessonAdapter(this, R.layout.row_abcmap, lessons)
            lessonList.adapter = adapter
        } catch (ex: Exception) {
            // no-op
        }
    }

    /**
     * Selects the first row holding the stored level. For example, level 5 is in row index 2, the
     * e/f row. Level 0, or any level not in the table, matches nothing and leaves the list at the
     * top.
     */
    private fun scrollToCurrentLesson() {
        val currentLevel = Prefs.getCurrentLevel(this)
        for (i in lessons.indices) {
            if (lessons[i].leftLevel == currentLevel || lessons[i].rightLevel == currentLevel) {
                lessonList.setSelection(i)
                break
            }
        }
    }

    private fun closeScreen() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so these calls repeat on the first start. The
        // try guards the lateinit adapter, which may never have been set if setupList failed.
        try {
            updateScore()
            adView?.resume()
            showExplainer()
            adapter.notifyDataSetChanged()
        } catch (ex: Exception) {
            // no-op
        }
    }

    private fun loadAd() {
        try {
            val mainLayout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout

            val av = AdView(this)
            adView = av
            av.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            // The listener reaches the view through adView, which is assigned just above, before
            // any load can call back.
            av.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            av.visibility = View.VISIBLE
            mainLayout.addView(av)

            val adRequest = AdRequest.Builder().build()
            // The size is set before the request is passed to loadAd.
            av.setAdSize(adaptiveBannerSize(this))
            av.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Scans both sides of every row and returns the lowercase letter, or an empty string for a
     * level outside 1..26, such as 0 or 27.
     */
    private fun getCharForLevel(level: Int): String {
        for (item in lessons) {
            if (item.leftLevel == level) return item.leftChar
            if (item.rightLevel == level) return item.rightChar
        }
        return ""
    }

    /**
     * The stored level counts completed lessons, so the lesson to suggest is one past it.
     */
    private fun showExplainer() {
        val nextLevel = Prefs.getCurrentLevel(this)
        // The tag carries the level the continue button will open. For example, stored level 5
        // tags it 6, and onClick passes 6 as the "level" extra.
        findViewById<Button>(R.id.btnExplainerContinue).tag = nextLevel + 1

        if (nextLevel == 0) {
            explainerText.text = "Hello!\nLet's learn the first lesson, \"A\"."
            currentChar = "A"
        } else if (nextLevel < maxLevel) {
            currentChar = getCharForLevel(nextLevel + 1).uppercase(Locale.getDefault())
            explainerText.text = "You're doing well.\nYour current lesson is \"" + currentChar + "\"."
        } else {
            explainerText.text = "Amazing!\nYou have completed all lessons."
            // Hiding the button keeps currentChar from being read in this branch, where it was
            // never assigned.
            findViewById<Button>(R.id.btnExplainerContinue).visibility = View.INVISIBLE
        }

        explainerLayout.visibility = View.VISIBLE
        YoYo.with(Techniques.SlideInUp)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(1000).repeat(0)
            .onEnd { }
            .playOn(explainerLayout)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.relBack, R.id.backbutton -> closeScreen()
            R.id.btnExplainerContinue -> {
                // With stored level 26 the tag is 27, so even a tap that reaches here starts
                // nothing.
                if (view.tag.toString().toInt() <= maxLevel) {
                    val lintent = Intent(this, ABCScenesForm::class.java)
                    lintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    lintent.putExtra("character", currentChar)
                    lintent.putExtra("level", view.tag.toString().toInt())
                    startActivity(lintent)
                }
            }
            R.id.btnCloseExplainer -> {
                YoYo.with(Techniques.SlideOutDown)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(300).repeat(0)
                    .onEnd { explainerLayout.visibility = View.INVISIBLE }
                    .playOn(explainerLayout)
            }
        }
    }

    override fun onBackPressed() {
        closeScreen()
    }

    private fun updateScore() {
        val score = Prefs.getScore(this)
        findViewById<TextView>(R.id.score).text = score.toString()
    }

    // --- Inner classes ---

    private class ViewHolder {
        lateinit var leftBtn: Button
        lateinit var rightBtn: Button
        lateinit var leftArrow: ImageView
        lateinit var rightArrow: ImageView
    }

    /**
     * Inner class, so getView can use the activity's typeface, inflater service, Prefs context and
     * the two shared click listeners.
     */
    private inner class LessonAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<LessonItem>
    ) : ArrayAdapter<LessonItem>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View

            // Rows are recycled. The listeners are attached only once at inflation because they
            // read the button's tag at click time, and every field below is re-set on each bind so
            // recycled rows carry no stale state.
            if (convertView == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(R.layout.row_abcmap, null)
                holder = ViewHolder()
                holder.leftBtn = view.findViewById(R.id.leftBtn)
                holder.rightBtn = view.findViewById(R.id.rightBtn)
                holder.leftBtn.setOnClickListener(leftClickListener)
                holder.rightBtn.setOnClickListener(rightClickListener)
                holder.leftArrow = view.findViewById(R.id.left_arrow)
                holder.rightArrow = view.findViewById(R.id.right_arrow)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = items[position]

            // Set row background
            val rowContent = view.findViewById<RelativeLayout>(R.id.relRowContent)
            // A style other than 1 or 2 sets no background, so a recycled row would keep its
            // previous one.
            if (item.style == 1) {
                rowContent?.setBackgroundResource(R.drawable.abcmap01)
            } else if (item.style == 2) {
                rowContent?.setBackgroundResource(R.drawable.abcmap02)
            }

            // Set button content
            holder.leftBtn.text = item.leftChar
            holder.rightBtn.text = item.rightChar
            // These tags are what the click listeners parse into the selected level.
            holder.leftBtn.tag = item.leftLevel
            holder.rightBtn.tag = item.rightLevel
            holder.leftBtn.setTypeface(typeface)
            holder.rightBtn.setTypeface(typeface)

            val currentLevel = Prefs.getCurrentLevel(this@ABCMapForm)

            // Color based on status
            if (item.leftLevel <= currentLevel) {
                holder.leftBtn.setBackgroundResource(R.drawable.abc_button_bgr_passed)
            } else {
                holder.leftBtn.setBackgroundResource(R.drawable.abc_button_bgr)
            }
            if (item.rightLevel <= currentLevel) {
                holder.rightBtn.setBackgroundResource(R.drawable.abc_button_bgr_passed)
            } else {
                holder.rightBtn.setBackgroundResource(R.drawable.abc_button_bgr)
            }

            // Arrow indicator for next lesson
            holder.leftArrow.visibility = View.INVISIBLE
            // Only the next lesson gets an arrow. For example, stored level 4 puts it beside level
            // 5, the left button of the e/f row, and the arrow image points toward that button
            // from the row's inner side.
            if (item.leftLevel == currentLevel + 1) {
                holder.leftArrow.visibility = View.VISIBLE
                loadResourceImageView(this@ABCMapForm, holder.leftArrow, R.drawable.right_arrow, 100, 100)
            }
            holder.rightArrow.visibility = View.INVISIBLE
            if (item.rightLevel == currentLevel + 1) {
                holder.rightArrow.visibility = View.VISIBLE
                loadResourceImageView(this@ABCMapForm, holder.rightArrow, R.drawable.left_arrow, 100, 100)
            }

            // Hide empty buttons
            holder.leftBtn.visibility = View.INVISIBLE
            // A "-" letter marks an empty slot. No row in populateLessons uses it, so every button
            // is visible.
            if (item.leftChar != "-") holder.leftBtn.visibility = View.VISIBLE
            holder.rightBtn.visibility = View.INVISIBLE
            if (item.rightChar != "-") holder.rightBtn.visibility = View.VISIBLE

            return view
        }
    }

    /**
     * Plain data for one row: two level numbers, their letters, and which background and direction
     * to use.
     */
    class LessonItem(
        val leftLevel: Int,
        val rightLevel: Int,
        val leftChar: String,
        val rightChar: String,
        val style: Int
    )

    /**
     * Inside this lambda, this is the activity. A level is open if it is at most one past the
     * stored level. For example, with stored level 3, tapping level 6 shows a dialog naming "D",
     * while tapping 4 or lower starts the lesson.
     */
    private val leftClickListener: View.OnClickListener =
        View.OnClickListener { view: View ->
            run {
                val selchar = (view as Button).text.toString()
                val lastLevel = Prefs.getCurrentLevel(this)
                val selectedLevel = view.tag.toString().toInt()
                if (selectedLevel > lastLevel + 1) {
                    // Lesson not yet unlocked
                    val nextChar = getCharForLevel(lastLevel + 1).uppercase(Locale.getDefault())
                    showInfoDialog(this, "Please choose lesson '$nextChar' to continue.", 105)
                } else {
                    // FLAG_ACTIVITY_NO_HISTORY keeps the lesson screen out of the back stack once
                    // the user leaves it, so returning lands back here and triggers onResume's
                    // refresh.
                    val lintent = Intent(this, ABCScenesForm::class.java)
                    lintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    lintent.putExtra("character", selchar)
                    lintent.putExtra("level", view.tag.toString().toInt())
                    startActivity(lintent)
                }
            }
        }
    /**
     * Same unlock rule and launch as leftClickListener, kept as a separate instance for the
     * right-hand buttons.
     */
    private val rightClickListener: View.OnClickListener =
        View.OnClickListener { view: View ->
            run {
                val selchar = (view as Button).text.toString()
                val lastLevel = Prefs.getCurrentLevel(this)
                val selectedLevel = view.tag.toString().toInt()
                if (selectedLevel > lastLevel + 1) {
                    val nextChar = getCharForLevel(lastLevel + 1).uppercase(Locale.getDefault())
                    showInfoDialog(this, "Please choose lesson '$nextChar' to continue.", 105)
                } else {
                    val lintent = Intent(this, ABCScenesForm::class.java)
                    lintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    lintent.putExtra("character", selchar)
                    lintent.putExtra("level", view.tag.toString().toInt())
                    startActivity(lintent)
                }
            }
        }
}
