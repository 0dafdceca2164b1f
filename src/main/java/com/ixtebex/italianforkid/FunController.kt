/*
 * Shows the vocabulary topics as a grid of picture cells, either every topic or only the
 * bookmarked ones, chosen by the "bookmarked" boolean extra of the launching intent. onCreate
 * initializes the database and reads the language setting before setupViews loads the list and
 * binds a GridAdapter, because each cell reads the language, its heights and the progress map
 * while it is drawn. Typing in the search box rebuilds the adapter over a filtered list, and
 * onResume reloads the score and per-topic progress so the bars show counts saved while the screen
 * was away. Tapping a cell plays the topic's audio and opens TopicActionsForm for that topic.
 */
package com.ixtebex.italianforkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Progress
import app.vocab.RequestManagers
import app.vocab.TopicItem
import app.vocab.dpToPixels
import app.vocab.getAllTopics
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.playAudio

import com.ixtebex.italianforkid.funnyui.CuteLessonsForm
import com.ixtebex.italianforkid.funnyui.TopicActionsForm

import com.bumptech.glide.request.RequestOptions

/**
 * The activity is its own click listener, and onClick tells the back, search and more-lessons
 * views apart by view id.
 */
class FunController : AppCompatActivity(), View.OnClickListener {
    private var lessons: ArrayList<TopicItem>? = null
    private var selectedLesson: TopicItem? = null
    private var gridView: GridView? = null
    private var adapter: GridAdapter? = null
    /**
     * Per-topic counts keyed by the lowercased topic name, reloaded by refreshProgress and read by
     * each cell's progress bar.
     */
    private var progressMap: HashMap<String?, Progress>? = null
    private lateinit var textSearch: EditText
    private lateinit var btnSearch: ImageButton
    private lateinit var customFont: Typeface
    /**
     * Set from the intent in onCreate before setupViews, where true picks the bookmark list over
     * the full topic list.
     */
    private var bookmarkedOnly = false
    private lateinit var player: MediaPlayer
    private var imageSize = 100
    /**
     * Language code from Prefs, empty until onCreate reads it; it picks the subtitle translation
     * and whether the subtitle row is shown.
     */
    private var language = ""
    /**
     * Heights in dp for a cell's text area and picture area; textHeight drops to 60 when the
     * language is Italian, where a cell shows only one name.
     */
    private var textHeight = 80
    private var imageHeight = 220

    private fun filterLessons(search: String) : ArrayList<TopicItem>? {
        // An empty search returns the lessons list itself. Otherwise the match is a
        // case-insensitive substring test on the names a cell shows, Italian and localized, for
        // example "ani" matches "Animali". A null lessons list throws, and updateAdapter swallows
        // that.
        return if (search.isEmpty())
            lessons
        else
            lessons!!
                .filterTo(ArrayList()) { (it.topic.italian() + "\n" + getLocalizedName(it)).lowercase().contains(search.lowercase()) }
    }

    /**
     * Maps the language code to the matching translation of the topic name; an unlisted code
     * yields an empty string, so the subtitle stays blank.
     */
    private fun getLocalizedName(lesson: TopicItem) : String {
        return when (language) {
            "ar" -> lesson.topic.arabic()
            "bn" -> lesson.topic.bengali()
            "cs" -> lesson.topic.czech()
            "da" -> lesson.topic.danish()
            "de" -> lesson.topic.german()
            "en" -> lesson.topic.english()
            "es" -> lesson.topic.spanish()
            "fi" -> lesson.topic.finnish()
            "fr" -> lesson.topic.french()
            "gr" -> lesson.topic.greek()
            "he" -> lesson.topic.hebrew()
            "hi" -> lesson.topic.hindi()
            "hu" -> lesson.topic.hungarian()
            "id" -> lesson.topic.indonesian()
            "it" -> lesson.topic.italian()
            "ja" -> lesson.topic.japanese()
            "ko" -> lesson.topic.korean()
            "ms" -> lesson.topic.malay()
            "nb" -> lesson.topic.norwegian()
            "nl" -> lesson.topic.dutch()
            "po" -> lesson.topic.polish()
            "pt" -> lesson.topic.portuguese()
            "ro" -> lesson.topic.romanian()
            "ru" -> lesson.topic.russian()
            "sv" -> lesson.topic.swedish()
            "th" -> lesson.topic.thai()
            "tr" -> lesson.topic.turkish()
            "uk" -> lesson.topic.ukrainian()
            "vi" -> lesson.topic.vietnamese()
            "cns" -> lesson.topic.chineseSimplified()
            "cnt" -> lesson.topic.chineseTraditional()
            else -> ""
        }
    }

    private fun setupViews() {
        // The bookmark query may give null; updateAdapter then swallows the exception from
        // lessons!! and the grid is left without an adapter.
        lessons = when (bookmarkedOnly) {
            false -> getAllTopics()
            true -> getDatabase()?.loadBookmarkTopics()
        }
        customFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)!!
        progressMap = getDatabase()?.loadTopicCounts(this, 0)
        gridView = findViewById<View>(R.id.gridView) as? GridView
        // The first binding shows the whole list unfiltered.
        updateAdapter(false, "")
        // The position is resolved through the current adapter, so after a search it picks from
        // the filtered list, not from lessons.
        gridView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            this.selectedLesson = adapter!!.getItem(position)
            this.openLesson()
        }
    }

    /**
     * Converts dp to whole pixels by rounding up, for example density 1.5 and 10.5 dp give 15.75
     * and so 16.
     */
    fun dpToPx(dp: Double): Int {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return Math.ceil(displayMetrics.density * dp).toInt()
    }

    /**
     * Builds a new adapter rather than changing the old one's data, so each search keystroke
     * creates a GridAdapter over the filtered list; any exception, such as a null list, leaves the
     * previous adapter on the grid.
     */
    private fun updateAdapter(filter: Boolean, search: String) {
        try {
            adapter = if (filter)
                GridAdapter(this, R.layout.row_grid, filterLessons(search)!!)
            else
                GridAdapter(this, R.layout.row_grid, lessons!!)
            gridView!!.adapter = adapter
        } catch (e: java.lang.Exception) {
            // ignored
        }
    }

    private fun refreshProgress() {
        try {
            // Only the map is reloaded; notifyDataSetChanged makes the visible cells run getView
            // again, which reads the new counts.
            progressMap = getDatabase()?.loadTopicCounts(this, 0)
            adapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            // ignored
        }
    }

    private fun openLesson() {
        // Each opening creates a new MediaPlayer, passed to playAudio with the lesson title, and
        // the topic name travels in the "Topic" extra.
        player = MediaPlayer()
        playAudio(this, selectedLesson!!.title, player)
        val intent: Intent = Intent(this, TopicActionsForm::class.java)
        intent.putExtra("Topic", selectedLesson!!.topic.name)
        startActivity(intent)
    }

    /**
     * Draws one grid cell per topic from the list it was built with; text sizes and heights come
     * from the activity's language and height fields.
     */
    private inner class GridAdapter(
        context: Context,
        private val itemLayout: Int,
        private val data: ArrayList<TopicItem>
        ) :
        ArrayAdapter<TopicItem>(
            context, itemLayout,
            data
        ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder
            // A new row is inflated and its views looked up once into a ViewHolder kept in the row
            // tag, while a recycled row reuses that holder; so every visual property below is set
            // on each call, or a recycled cell would keep another topic's state.
            if (row == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(itemLayout, parent, false)
                holder = ViewHolder()
                holder.title = row!!.findViewById<View>(R.id.text) as TextView?
                holder.image = row.findViewById<View>(R.id.image) as ImageView?
                holder.subtitle = row.findViewById<View>(R.id.textSub) as TextView?
                holder.textContainer = row.findViewById<View>(R.id.relTextContainer) as RelativeLayout
                holder.container = row.findViewById<View>(R.id.relContainer) as RelativeLayout
                holder.image!!.maxHeight = 120
                holder.image!!.maxWidth = 120
                row.tag = holder
            }
            else {
                holder = row.tag as ViewHolder
            }
            val lesson = data[position]

            // TOPIC TYPEFACE
            holder.title!!.typeface = customFont

            // TOPIC ITALIAN NAME
            holder.title!!.text = lesson.topic.italian()
            holder.subtitle!!.text  = getLocalizedName(lesson)

            // CONTAINER PARAMS
            val params = holder.textContainer?.layoutParams
            // Text area height converted to pixels, 80 dp normally and 60 dp for Italian.
            params?.height = dpToPixels(this@FunController, textHeight)
            var containerParams: ViewGroup.LayoutParams? = null
            if (holder.container != null) {
                containerParams = holder.container!!.layoutParams
            }
            if (containerParams != null) {
                containerParams.height = dpToPixels(this@FunController, imageHeight)
            }

            // TOPIC TEXT SIZE, LOCALIZED NAME HIDDEN
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.title!!, 8, 20, 1, TypedValue.COMPLEX_UNIT_SP)
            // The subtitle is hidden first and shown again below for other languages, so a
            // recycled row always ends in the state for the current language.
            holder.subtitle!!.visibility = View.GONE

            // TOPIC PARAMS
            var titleParams: ViewGroup.LayoutParams?
            titleParams = holder.title!!.layoutParams
            titleParams?.height = dpToPixels(this@FunController, textHeight)

            // Show the localized name below the Italian one unless the app language is Italian
            if (language != "it") {
                holder.subtitle!!.visibility = View.VISIBLE
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.subtitle!!, 8, 17, 1, TypedValue.COMPLEX_UNIT_SP)
                titleParams = holder.title!!.layoutParams
                // With the subtitle showing, the title takes 40 dp of the text area; the title
                // auto-sizes between 8 and 20 sp and the subtitle between 8 and 17 sp.
                titleParams?.height = dpToPixels(this@FunController, 40)
            }

            try {
                val progressBar = row.findViewById<View>(R.id.progressBar) as ProgressBar
                // Progress is keyed by the lowercased topic name. A topic with no entry, or a null
                // map, throws here and the bar stays empty, not at the recycled row's values.
                progressBar.progress = 0
                progressBar.max = progressMap!![lesson.topic.name.lowercase()]!!.total
                progressBar.progress = progressMap!![lesson.topic.name.lowercase()]!!.progress
            } catch (e: Exception) {
                // ignored
            }
            // The picture comes from the app assets named by the topic label, for example label
            // "animals" loads images/vocab/animals.png; the loading drawable shows while loading
            // and when the file is missing, and the image is requested at 220 by 220 pixels.
            val uri: Uri = Uri.parse("file:///android_asset/images/vocab/" + lesson.label + ".png")
            RequestManagers.getManagerFromActivity(this@FunController)
                .load(uri)
                .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(220, 220))
                .into(holder.image!!);

            return row
        }
    }

    /**
     * Holds one cell's views, found once at inflation; getView dereferences them with !!, so the
     * row layout must contain each id.
     */
    internal class ViewHolder {
        var image: ImageView? = null
        var title: TextView? = null
        var subtitle: TextView? = null
        var textContainer: RelativeLayout? = null
        var container: RelativeLayout? = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> finish()
            // The search button keeps its state in its tag: 0 reveals the box, turns the button
            // into a remove button and focuses the box; 1 clears non-blank text, which fires
            // afterTextChanged and restores the full list, since an empty search returns lessons
            // unfiltered. Whitespace-only text is left as it is, and the tag never returns to 0.
            R.id.btnSearch -> {
                textSearch.visibility = View.VISIBLE
                findViewById<View>(R.id.textTopics).visibility = View.INVISIBLE
                if (btnSearch.tag == 0) {
                    btnSearch.tag = 1
                    btnSearch.setBackgroundResource(R.drawable.removebutton)
                    textSearch.requestFocus()
                } else if (btnSearch.tag == 1) {
                    if (!textSearch.text.toString().trim().equals("", ignoreCase = true)) {
                        textSearch.setText("")
                    }
                }
            }
            R.id.relMoreLessons, R.id.textMoreLessons -> {
                val intent: Intent = Intent(this, CuteLessonsForm::class.java)
                startActivity(intent)
            }
            else -> { }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before any findViewById, and initDatabase before setupViews,
        // which queries topics through getDatabase.
        setContentView(R.layout.activity_home)
        initDatabase(this)

        language = Prefs.getLanguage(this)
        // Read before setupViews, because getView uses language and textHeight when drawing cells.
        if (language == "it") textHeight = 60

        imageSize = dpToPx(120.0)
        // The launching intent must carry extras; a missing "bookmarked" key reads as false and
        // shows every topic.
        bookmarkedOnly = intent.extras!!.getBoolean("bookmarked")
        setupViews()
        val lvScore: TextView? = findViewById<View>(R.id.score) as? TextView
        lvScore?.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.textMoreLessons).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.textTopics).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        findViewById<View>(R.id.relMoreLessons).setOnClickListener(this)
        findViewById<View>(R.id.textMoreLessons).setOnClickListener(this)
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        btnSearch = findViewById(R.id.btnSearch)
        btnSearch.setOnClickListener(this)
        // Starting state for the search button's tag in onClick.
        btnSearch.setTag(0)

        textSearch = findViewById(R.id.textSearch)
        textSearch.setOnClickListener(this)
        // The box stays hidden until the search button is pressed.
        textSearch.setVisibility(View.INVISIBLE)
        textSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // text changed
                updateAdapter(true, s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // text is about to change
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // text has been changed
            }
        })

        LinearLayoutManager(this).setOrientation(LinearLayoutManager.HORIZONTAL)
    }

    /**
     * Runs after onCreate and on every return to this screen, so the score text and progress bars
     * are reread; any exception, such as a missing score view, is swallowed.
     */
    public override fun onResume() {
        super.onResume()
        try {
            findViewById<TextView>(R.id.score).text = Prefs.getScore(this).toString()
            refreshProgress()
        } catch (e: Exception) {
            // ignored
        }
    }

    override fun onStart() {
        super.onStart()
        // foreground lives in the companion object, so it is shared by all instances of this
        // activity and is true between onStart and onStop.
        foreground = true
    }

    override fun onStop() {
        super.onStop()
        foreground = false
    }

    companion object {
        private var foreground: Boolean = false
    }
}
