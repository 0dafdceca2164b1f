/*
 * Shows a scrollable map of vocabulary lessons for one level, with two lessons per row. A lesson
 * opens in ReviewWordsForm only if it is no more than one past the saved progress. onCreate reads
 * the level from the intent, loads the rows with loadCourses and styles the screen for that level.
 * It then fills the list, shows the explainer panel and the score, scrolls to the current lesson
 * and may load a banner ad. The adapter, the explainer and both lesson click handlers read the
 * level's progress from Prefs on each use, and onResume refreshes them when the screen returns.
 * Lesson ids travel as view tags from row cells or the explainer button to the click handlers,
 * which parse them back to Int.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.adaptiveBannerSize
import app.vocab.initDatabase
import app.vocab.loadCourses
import app.vocab.loadResourceImageView
import app.vocab.loadVocabImageButton
import app.vocab.showInfoDialog

/**
 * Handles clicks on the screen's own back and explainer buttons; row cells use the separate
 * leftClickListener and rightClickListener.
 */
class VocabMapForm : AppCompatActivity(), View.OnClickListener {
    /**
     * Dosis Bold face applied to the explainer text, the score and every row's text views.
     */
    private val typeface: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private var adView: AdView? = null
    /**
     * Rows from loadCourses, assigned in onCreate; getLessonTitle, scrollToCurrentLesson,
     * showExplainer and the adapter all read it, so they must run after loadVocabData.
     */
    private lateinit var items: ArrayList<VocabItem>
    private lateinit var adapter: VocabAdapter
    private lateinit var listView: ListView
    /**
     * 1 styles the screen as Preschool and 2 as Vocab Course; the value also picks which Prefs
     * progress counter is read and is passed on to ReviewWordsForm.
     */
    private var level = 1
    private lateinit var explainerLayout: RelativeLayout
    private lateinit var explainText: TextView
    /**
     * Language code from Prefs. With "en" the row's English texts become subtitles, with "it"
     * subtitles are hidden, and any other code is looked up in translations.
     */
    private var language: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_vocabmap)

        // The launching intent must carry extras or this throws. A missing "level" key gives 0,
        // which matches neither styled branch and makes every progress lookup fall back to 1.
        val extras = intent.extras!!
        level = extras.getInt("level")

        // Runs before loadVocabData further down, which reads the course rows.
        initDatabase(this)

        language = Prefs.getLanguage(this)

        explainerLayout = findViewById(R.id.relExplainer)
        explainText = findViewById(R.id.txtExplain)
        explainText.typeface = typeface

        val pict = findViewById<ImageView>(R.id.imgExplainer)
        val requestOptions = RequestOptions()
            .placeholder(R.drawable.loading)
            .error(R.drawable.loading)
            .override(160, 160)
        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/explainer.png"))
            .apply(requestOptions)
            .into(pict)

        // window.statusBarColor is available only from Lollipop on, so older devices keep the
        // theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (level == 1) {
                window.statusBarColor = Color.parseColor("#9FC33E")
            } else if (level == 2) {
                window.statusBarColor = Color.parseColor("#4DCF88")
            }
        }
        findViewById<TextView>(R.id.form_title).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        if (level == 1) {
            findViewById<TextView>(R.id.form_title).text = "Preschool"
            val lnrMain = findViewById<RelativeLayout>(R.id.lnrMain)
            lnrMain.setBackgroundResource(R.drawable.mainbackground_preschool)
            val relScore = findViewById<LinearLayout>(R.id.relScore)
            relScore.setBackgroundResource(R.drawable.scorebackground2_lv1)
        } else if (level == 2) {
            findViewById<TextView>(R.id.form_title).text = "Vocab Course"
            val lnrMain = findViewById<RelativeLayout>(R.id.lnrMain)
            lnrMain.setBackgroundResource(R.drawable.mainbackground_vcourse)
            val relScore = findViewById<LinearLayout>(R.id.relScore)
            relScore.setBackgroundResource(R.drawable.scorebackground2)
        }
        // The score view is fetched as a plain View and gets the typeface only if it really is a
        // TextView.
        val view = findViewById<View>(R.id.score)
        if (view is TextView) view.typeface = typeface

        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnExplainerContinue).setOnClickListener(this)
        findViewById<Button>(R.id.btnCloseExplainer).setOnClickListener(this)

        // The order below matters. Items must exist before showExplainer looks up lesson titles,
        // and the adapter must be attached before scrollToCurrentLesson selects a row.
        listView = findViewById(R.id.lstList)
        loadVocabData()
        showExplainer()
        setupList()
        updateScore()
        scrollToCurrentLesson()
        // Ads load only when the stored removal flag is exactly 0.
        if (Prefs.getAdsRemoved(this) == 0) loadAd()
    }

    /**
     * Scans rows in order and returns the text of the first left or right cell whose id matches.
     * It returns "" when nothing matches, e.g. an id past the last lesson.
     */
    private fun getLessonTitle(lessonId: Int): String {
        for (item in items) {
            if (item.leftId == lessonId) return item.leftText
            if (item.rightId == lessonId) return item.rightText
        }
        return ""
    }

    /**
     * Selects the first row holding the saved progress id, i.e. the last completed lesson. If no
     * row matches, for example at progress 0, the list stays at the top.
     */
    private fun scrollToCurrentLesson() {
        val progress = if (level == 1) Prefs.getLevelOneProgress(this) else Prefs.getLevelTwoProgress(this)
        for (i in items.indices) {
            if (items[i].leftId == progress || items[i].rightId == progress) {
                listView.setSelection(i)
                break
            }
        }
    }

    private fun closeForm() { finish() }
    override fun onBackPressed() { closeForm() }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> closeForm()
            R.id.btnCloseExplainer -> {
                // Slides the panel down, then hideExplainer makes it invisible; showExplainer
                // brings it back on the next onResume.
                YoYo.with(Techniques.SlideOutDown)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(300).repeat(0)
                    .onEnd { hideExplainer(it) }
                    .playOn(explainerLayout)
            }
            R.id.btnExplainerContinue -> {
                // The tag is set by showExplainer to progress + 1. Example: progress 12 gives tag
                // 13, which opens lesson 13 with its title. Progress 80 gives tag 81, which opens
                // nothing.
                if (v.tag.toString().toInt() <= 80) {
                    val intent = Intent(this, ReviewWordsForm::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.putExtra("level", level)
                    intent.putExtra("course_id", v.tag.toString().toInt())
                    intent.putExtra("course_title", getLessonTitle(v.tag.toString().toInt()))
                    startActivity(intent)
                }
            }
        }
    }

    private fun loadVocabData() {
        items = loadCourses(this)
    }

    /**
     * Lets the child open any lesson up to one past the progress. Example: with progress 5, ids 3
     * and 6 open, while id 7 shows a dialog naming lesson 6's title.
     */
    private fun openLeftLesson(v: View) {
        val progress = when (level) {
            1 -> Prefs.getLevelOneProgress(this)
            2 -> Prefs.getLevelTwoProgress(this)
            else -> 1
        }
        val courseId = v.tag.toString().toInt()
        // Only the lesson right after the current progress may be opened ahead
        if (courseId > progress + 1) {
            showInfoDialog(this, "Please choose lesson '" + getLessonTitle(progress + 1) + "' to continue.", 110)
        } else {
            val intent = Intent(this, ReviewWordsForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("course_id", v.tag.toString().toInt())
            intent.putExtra("course_title", getLessonTitle(v.tag.toString().toInt()))
            startActivity(intent)
        }
    }

    /**
     * Shared by the left image button and the left text, both tagged with the row's leftId.
     */
    private val leftClickListener = View.OnClickListener { v -> openLeftLesson(v) }

    /**
     * Applies the same progress gate as openLeftLesson to right-side cells, whose tags carry
     * rightId.
     */
    private fun openRightLesson(v: View) {
        val progress = when (level) {
            1 -> Prefs.getLevelOneProgress(this)
            2 -> Prefs.getLevelTwoProgress(this)
            else -> 1
        }
        val courseId = v.tag.toString().toInt()
        // Only the lesson right after the current progress may be opened ahead
        if (courseId > progress + 1) {
            showInfoDialog(this, "Please choose lesson '" + getLessonTitle(progress + 1) + "' to continue.", 110)
        } else {
            val intent = Intent(this, ReviewWordsForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("course_id", v.tag.toString().toInt())
            intent.putExtra("course_title", getLessonTitle(v.tag.toString().toInt()))
            startActivity(intent)
        }
    }

    private val rightClickListener = View.OnClickListener { v -> openRightLesson(v) }

    /**
     * Releases the banner with the activity; adView stays null when ads were never loaded, so the
     * safe call skips it.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }
    override fun onPause() { super.onPause(); adView?.pause() }

    /**
     * Runs after onCreate and each time the screen returns, e.g. after ReviewWordsForm. It
     * refreshes the score, replays the explainer with current progress and redraws rows so passed
     * backgrounds and the arrow move. Any exception here is swallowed.
     */
    override fun onResume() {
        super.onResume()
        try {
            updateScore()
            adView?.resume()
            showExplainer()
            adapter.notifyDataSetChanged()
        } catch (ignored: Exception) {}
    }

    /**
     * Builds the banner in code, adds it to the container, sets an adaptive size and requests an
     * ad.
     */
    private fun loadAd() {
        try {
            val adViewContainer = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // The banner stays visible only when an ad loads; a failed load collapses it with
            // GONE.
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView?.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView?.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            adViewContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size must be set before loadAd is called on the view.
            val adSize = adaptiveBannerSize(this)
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Binds the rows through VocabAdapter; an exception here leaves the list empty.
     */
    private fun setupList() {
        try {
            adapter = VocabAdapter(this, R.layout.row_vocabmap, items)
            listView.adapter = adapter
        } catch (ignored: Exception) {}
    }
    private fun hideExplainer(animator: Animator) {
        explainerLayout.visibility = View.INVISIBLE
    }

    private fun onSlideInEnd(animator: Animator) { }

    /**
     * Picks the text from progress. At 0 it greets with the first lesson. At 80 or more it shows
     * completion and hides the continue button. Otherwise it names lesson progress + 1, e.g.
     * progress 4 names lesson 5.
     */
    private fun showExplainer() {
        val currentChapter = when (level) {
            1 -> Prefs.getLevelOneProgress(this)
            2 -> Prefs.getLevelTwoProgress(this)
            else -> 1
        }
        val continueBtn = findViewById<Button>(R.id.btnExplainerContinue)
        // onClick reads this tag to know which lesson the continue button opens.
        continueBtn.tag = currentChapter + 1
        if (currentChapter == 0) {
            explainText.text = "Hello!\nLet's learn the first lesson, \"Colors (1)\"."
        } else if (currentChapter >= 80) {
            explainText.text = "Amazing!\nYou have completed all lessons."
            findViewById<Button>(R.id.btnExplainerContinue).visibility = View.INVISIBLE
        } else {
            explainText.text = "You're doing well.\nYour current lesson is \"" + getLessonTitle(currentChapter + 1) + "\"."
        }
        // Must be made visible before sliding in, because hideExplainer leaves the panel
        // invisible.
        explainerLayout.visibility = View.VISIBLE
        YoYo.with(Techniques.SlideInUp)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(1000).repeat(0)
            .onEnd { onSlideInEnd(it) }
            .playOn(explainerLayout)
    }

    /**
     * Shows the stored score; it is called again in onResume to pick up changes.
     */
    private fun updateScore() {
        findViewById<TextView>(R.id.score).text = Prefs.getScore(this).toString()
    }

    /**
     * Caches one row's child views and is stored in the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        lateinit var leftBtn: ImageButton
        lateinit var rightBtn:ImageButton
        lateinit var leftText: TextView
        lateinit var rightText: TextView
        lateinit var leftArrow: ImageView
        lateinit var rightArrow:ImageView
        lateinit var leftSubtitle:TextView
        lateinit var rightSubtitle:TextView
        lateinit var relLeftText:RelativeLayout
        lateinit var relRightText:RelativeLayout
    }

    private inner class VocabAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<VocabItem>
    ) : ArrayAdapter<VocabItem>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View

            // A new row is inflated and its four click listeners are attached once. A recycled row
            // reuses the holder from its tag, where listeners are already set.
            if (convertView == null) {
                view = (this@VocabMapForm.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.row_vocabmap, null)

                holder = ViewHolder().apply {
                    leftBtn = view.findViewById(R.id.leftBtn)
                    rightBtn = view.findViewById(R.id.rightBtn)
                    leftBtn.setOnClickListener(leftClickListener)
                    rightBtn.setOnClickListener(rightClickListener)

                    leftText = view.findViewById(R.id.leftText)
                    rightText = view.findViewById(R.id.rightText)
                    leftText.setOnClickListener(leftClickListener)
                    rightText.setOnClickListener(rightClickListener)
                    leftArrow = view.findViewById(R.id.left_arrow)
                    rightArrow = view.findViewById(R.id.right_arrow)

                    leftSubtitle = view.findViewById(R.id.leftSubtitle)
                    rightSubtitle = view.findViewById(R.id.rightSubtitle)

                    relLeftText = view.findViewById(R.id.relLeftText)
                    relRightText = view.findViewById(R.id.relRightText)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            // Every property below is set on each call, since a recycled row still shows the
            // previous position's state.
            val item = items[position]
            val relRowContent = view.findViewById<RelativeLayout>(R.id.relRowContent)
            // rowType 1 or 2 picks the map background; other values keep whatever the row had
            // before.
            when (item.rowType) {
                1 -> relRowContent?.setBackgroundResource(R.drawable.abcmap01)
                2 -> relRowContent?.setBackgroundResource(R.drawable.abcmap02)
            }

            if (language == "en") {
                holder.leftSubtitle.text = item.leftText
                holder.rightSubtitle.text = item.rightText
            } else {
                // Translations use keys "l_<code>" and "r_<code>"; the main texts always come from
                // "l_it" and "r_it".
                holder.leftSubtitle.text = item.translations["l_$language"]
                holder.rightSubtitle.text = item.translations["r_$language"]
            }
            holder.leftText.text = item.translations["l_it"]
            holder.rightText.text = item.translations["r_it"]

            // Tags carry lesson ids for openLeftLesson and openRightLesson, which parse them with
            // toString().toInt().
            holder.leftBtn.tag = item.leftId
            holder.rightBtn.tag = item.rightId

            holder.leftText.tag = item.leftId
            holder.rightText.tag = item.rightId

            holder.leftText.typeface = typeface
            holder.rightText.typeface = typeface
            holder.leftSubtitle.typeface = typeface
            holder.rightSubtitle.typeface = typeface

            loadVocabImageButton(this@VocabMapForm, holder.leftBtn, item.leftImage, 120, 120)
            loadVocabImageButton(this@VocabMapForm, holder.rightBtn, item.rightImage, 120, 120)

            holder.relLeftText.setBackgroundResource(R.drawable.vocab_course_item_bgr)
            holder.relRightText.setBackgroundResource(R.drawable.vocab_course_item_bgr)
            // Progress is read per row, so rows drawn after onResume reflect the current value.
            val currentChapter = when (level) {
                1 -> Prefs.getLevelOneProgress(this@VocabMapForm)
                2 -> Prefs.getLevelTwoProgress(this@VocabMapForm)
                else -> 1
            }
            // Example: at progress 5, cells with ids 1 to 5 get the passed background, and others
            // keep the default set just above.
            if (item.leftId <= currentChapter)
                holder.relLeftText.setBackgroundResource(R.drawable.vocab_course_passed_item_bgr)
            if (item.rightId <= currentChapter)
                holder.relRightText.setBackgroundResource(R.drawable.vocab_course_passed_item_bgr)

            // Placeholder cells are hidden
            holder.leftBtn.visibility = View.VISIBLE
            holder.leftText.visibility = View.VISIBLE
            // A "_" in the English text marks an empty cell. Its button and text become INVISIBLE,
            // so the cell keeps its space in the layout.
            if (item.leftText.contains("_", true)) {
                holder.leftBtn.visibility = View.INVISIBLE
                holder.leftText.visibility = View.INVISIBLE
            }

            holder.rightBtn.visibility = View.VISIBLE
            holder.rightText.visibility = View.VISIBLE
            if (item.rightText.contains("_", true)) {
                holder.rightBtn.visibility = View.INVISIBLE
                holder.rightText.visibility = View.INVISIBLE
            }

            // Arrow marks the next lesson to take
            holder.leftArrow.visibility = View.INVISIBLE
            // The arrow goes only on the next lesson, up to lesson 80.
            if (item.leftId == currentChapter + 1 && item.leftId <= 80) {
                // Example: at progress 5 only the cell with id 6 shows an arrow. At progress 80
                // the next id is 81, which is over the limit, so no arrow shows.
                holder.leftArrow.visibility = View.VISIBLE
                loadResourceImageView(this@VocabMapForm, holder.leftArrow, R.drawable.right_arrow, 100, 100)
            }
            holder.rightArrow.visibility = View.INVISIBLE
            if (item.rightId == currentChapter + 1 && item.rightId <= 80) {
                holder.rightArrow.visibility = View.VISIBLE
                loadResourceImageView(this@VocabMapForm, holder.rightArrow, R.drawable.left_arrow, 100, 100)
            }

            holder.leftSubtitle.visibility = View.VISIBLE
            // In Italian the main text already matches, so subtitles are removed with GONE and
            // take no space.
            if (language == "it") holder.leftSubtitle.visibility = View.GONE
            holder.rightSubtitle.visibility = View.VISIBLE
            if (language == "it") holder.rightSubtitle.visibility = View.GONE
            return view
        }
    }

    /**
     * One map row holding a lesson id, English text and image name for each side. rowType picks
     * the row background, and translations holds the per-language texts keyed "l_<code>" and
     * "r_<code>".
     */
    class VocabItem(
        val leftId: Int,
        val rightId: Int,
        val leftText: String,
        val rightText: String,
        val leftImage: String,
        val rightImage: String,
        val rowType: Int,
        leftSubtitle: String,
        rightSubtitle: String,
        val translations: HashMap<String, String>
    )
}
