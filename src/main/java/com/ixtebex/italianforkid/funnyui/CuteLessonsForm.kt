/*
 * Shows a scrollable list of lessons. Each row has an Italian title, a subtitle in the learner's
 * chosen language and an icon from the app's assets, and regular topics also get a progress bar
 * filled from per-topic counts loaded from the database. onCreate builds the fixed lesson list,
 * binds it through LessonAdapter and, unless ads are removed, adds a banner ad. onResume refreshes
 * the score and reloads the progress map so the visible rows redraw with current counts. Tapping a
 * row stores it in selectedLesson, and openLesson maps its lessonId to the activity to launch.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.Progress
import app.vocab.RequestManagers
import app.vocab.Topic
import app.vocab.adaptiveBannerSize
import app.vocab.getDatabase
import app.vocab.initDatabase

class CuteLessonsForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Shared by every list row and the score label; the form title loads its own copy in onCreate.
     */
    private val typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private var adView: AdView? = null
    /**
     * Filled by loadLessons, and its order is the order of rows on screen, since the adapter is
     * built directly on this list.
     */
    private var lessons: ArrayList<CuteLesson>? = null
    private var listView: ListView? = null
    private var selectedLesson: CuteLesson? = null
    private var adapter: LessonAdapter? = null
    /**
     * Keyed by the lowercased topic name and read by LessonAdapter.getView; refreshProgress
     * replaces it wholesale, and it becomes null when getDatabase() returns null.
     */
    private var progressMap: HashMap<String, Progress>? = null
    /**
     * Read from Prefs in onCreate; while it is empty, or for any code localizedSubtitle does not
     * list, row subtitles are blank.
     */
    private var languageCode: String = ""

    /**
     * One row of the list: topic supplies both the displayed Italian title and the localized
     * subtitle, imageName picks the asset icon and lineColor tints the row's bottom divider.
     */
    class CuteLesson(
        var lessonId: Int, // decides which form openLesson() starts
        var topic: Topic,
        var title: String,
        var imageName: String,
        var color: Int,
        var lineColor: Int,
        var subtitle: String
    )

    private fun closeForm() {
        finish()
    }

    /**
     * Picks the Topic translation that matches languageCode, using the short codes exactly as they
     * stand, such as "gr", "po", "cnt" and "cns"; for example "de" yields topic.german(). Any
     * other code, including the empty default, returns "", so the row shows no subtitle.
     */
    private fun localizedSubtitle(lesson: CuteLesson): String {
        return when (languageCode) {
            "en" -> lesson.topic.english()
            "fr" -> lesson.topic.french()
            "de" -> lesson.topic.german()
            "es" -> lesson.topic.spanish()
            "ar" -> lesson.topic.arabic()
            "bn" -> lesson.topic.bengali()
            "cs" -> lesson.topic.czech()
            "da" -> lesson.topic.danish()
            "nl" -> lesson.topic.dutch()
            "fi" -> lesson.topic.finnish()
            "it" -> lesson.topic.italian()
            "gr" -> lesson.topic.greek()
            "he" -> lesson.topic.hebrew()
            "hi" -> lesson.topic.hindi()
            "hu" -> lesson.topic.hungarian()
            "id" -> lesson.topic.indonesian()
            "ja" -> lesson.topic.japanese()
            "ko" -> lesson.topic.korean()
            "ms" -> lesson.topic.malay()
            "nb" -> lesson.topic.norwegian()
            "po" -> lesson.topic.polish()
            "pt" -> lesson.topic.portuguese()
            "ro" -> lesson.topic.romanian()
            "ru" -> lesson.topic.russian()
            "sv" -> lesson.topic.swedish()
            "cnt" -> lesson.topic.chineseTraditional()
            "cns" -> lesson.topic.chineseSimplified()
            "tr" -> lesson.topic.turkish()
            "uk" -> lesson.topic.ukrainian()
            "vi" -> lesson.topic.vietnamese()
            "th" -> lesson.topic.thai()
            else -> ""
        }
    }

    /**
     * Builds the fixed catalogue; each lessonId must match a branch in openLesson, and ids 11 to
     * 15 are the ones getView treats as games without progress. Must run before setupList, which
     * dereferences lessons with !!.
     */
    private fun loadLessons() {
        lessons = ArrayList<CuteLesson>()
        // Rows take their title from topic.italian() and their subtitle from localizedSubtitle,
        // not from the English title or the last constructor argument given here.
        lessons!!.add(
            CuteLesson(
                11, Topic.PairOfPictures,
                "Small Game: Pair of Pictures",
                "pairofpictures",
                Color.argb(40, 95, 171, 203),
                Color.rgb(199, 48, 44),
                "Petit jeu: paire d'images"
            )
        )
        lessons!!.add(
            CuteLesson(
                13,
                Topic.CompoundWords,
                "Compound Words",
                "compoundwords",
                Color.argb(40, 95, 171, 203),
                Color.rgb(120, 96, 190),
                Topic.CompoundWords.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                14,
                Topic.Capitals,
                "Capitals",
                "capitals",
                Color.argb(40, 95, 171, 203),
                Color.rgb(60, 140, 90),
                Topic.Capitals.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                15,
                Topic.Sentences,
                "Sentences",
                "sentences",
                Color.argb(40, 95, 171, 203),
                Color.rgb(200, 120, 40),
                Topic.Sentences.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                9,
                Topic.FairyTales,
                "Fairy Tales",
                "dragon",
                Color.argb(40, 95, 171, 203),
                Color.rgb(95, 171, 203),
                Topic.FairyTales.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                8,
                Topic.SolarSystem,
                "Solar System",
                "jupiter",
                Color.argb(40, 181, 98, 93),
                Color.rgb(181, 98, 93),
                Topic.SolarSystem.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                7,
                Topic.AncientGreece,
                "Ancient Greece",
                "spartan",
                Color.argb(40, 144, 177, 153),
                Color.rgb(144, 177, 153),
                Topic.AncientGreece.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                6,
                Topic.AncientEgypt,
                "Ancient Egypt",
                "tutankhamen",
                Color.argb(40, 187, 159, 58),
                Color.rgb(187, 159, 58),
                Topic.AncientEgypt.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                5,
                Topic.DailyRoutines,
                "Daily Routines",
                "brushyourteeth",
                Color.argb(40, 221, 108, 220),
                Color.rgb(221, 108, 220),
                Topic.DailyRoutines.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                4,
                Topic.Landmarks,
                "Famous Landmarks",
                "colosseum",
                Color.argb(40, 54, 199, 119),
                Color.rgb(54, 199, 119),
                Topic.Landmarks.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                3,
                Topic.PartsOfHorse,
                "Parts of Horse",
                "horse",
                Color.argb(40, 195, 115, 48),
                Color.rgb(195, 115, 48),
                Topic.PartsOfHorse.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                1,
                Topic.HealthyBreakfast,
                "Healthy Breakfast",
                "omelette",
                Color.argb(40, 195, 169, 64),
                Color.rgb(195, 169, 64),
                Topic.HealthyBreakfast.displayName
            )
        )
        lessons!!.add(
            CuteLesson(
                2,
                Topic.SummerTime,
                "Summer Time",
                "summertime",
                Color.argb(40, 43, 152, 195),
                Color.rgb(43, 152, 195),
                Topic.SummerTime.displayName
            )
        )
    }

    /**
     * Creates the banner, attaches it to the ad container and requests an ad, and the listener
     * shows the view on success and hides it on failure. NoClassDefFoundError is caught on its own
     * because it is an Error, not an Exception, so a missing ads library is handled instead of
     * crashing the screen. In either failure case a view that was already created is hidden.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // GONE removes the banner from layout, so a failed ad leaves no empty strip.
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, which needs a size to make the request.
            adView!!.adSize = adaptiveBannerSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * Wraps lessons in a LessonAdapter. If lessons is still null, the !! throws, the exception is
     * swallowed and the list stays empty.
     */
    private fun setupList() {
        try {
            adapter = LessonAdapter(this, R.layout.row_cute_lesson, lessons!!)
            listView!!.adapter = adapter
        } catch (e: Exception) {
        }
    }

    /**
     * Reloads the counts and has the adapter redraw, so each visible row runs getView again and
     * reads the new map. If loading throws, the assignment never happens and the previous map
     * stays in use.
     */
    private fun refreshProgress() {
        try {
            progressMap = getDatabase()?.loadTopicCounts(this, 1)
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Maps the tapped lesson's id to a target activity. Most topics go to TopicActionsForm with
     * their topic name in the "Topic" extra, while games open their own forms. An id with no
     * branch leaves intent null, so nothing starts.
     */
    private fun openLesson() {
        if (selectedLesson == null) return
        var intent: Intent? = null
        when (selectedLesson!!.lessonId) {
            15 -> intent = Intent(this, SentencesForm::class.java)
            14 -> {
                // Library 4 is the capitals quiz.
                intent = Intent(this, FillBlankQuizForm::class.java)
                // Passes the quiz library number and the lesson's English title as extras.
                intent.putExtra("library_id", 4)
                intent.putExtra("title", selectedLesson!!.title)
            }
            13 -> intent = Intent(this, CompoundWordForm::class.java)
            12 -> intent = Intent(this, PluralNounsForm::class.java)
            11 -> intent = Intent(this, MatrixGameForm::class.java)
            10 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "PrepositionsOfPlace")
            }
            9 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "FairyTales")
            }
            8 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "SolarSystem")
            }
            7 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "AncientGreece")
            }
            6 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "AncientEgypt")
            }
            5 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "DailyRoutines")
            }
            4 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "Landmarks")
            }
            3 -> {
                intent =
                    Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "PartsOfHorse")
            }
            1 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "HealthyBreakfast")
            }
            2 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "SummerTime")
            }
        }
        if (intent == null) return
        startActivity(intent)
    }

    private inner class LessonAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<CuteLesson>
    ) : ArrayAdapter<CuteLesson>(context, textViewResourceId, items) {
        /**
         * Reuses convertView when the list recycles a row and inflates row_cute_lesson only when
         * none is given. Because rows are recycled, every view property touched here is set again
         * for each position, so nothing carries over from the lesson previously shown in that
         * view.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v: View? = convertView
            if (v == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent, so the root's layout parameters are not resolved
                // against the list.
                v = vi.inflate(R.layout.row_cute_lesson, null)
            }
            val lesson: CuteLesson = items[position]
            if (v != null) {
                val relContainer = v.findViewById<View>(R.id.relContainer)
                relContainer?.setBackgroundColor(Color.WHITE)
            }
            val lineBottom = v!!.findViewById<View>(R.id.lineBottom)
            lineBottom.setBackgroundColor(lesson.lineColor)
            // The divider uses the lesson's lineColor at 20% opacity.
            lineBottom.alpha = 0.2f
            val ivIcon = v.findViewById<View>(R.id.icon) as ImageView
            val tvTitle = v.findViewById<View>(R.id.txtTitle) as TextView
            val txtSubtitle = v.findViewById<View>(R.id.txtSubtitle) as TextView
            // The title is always the Italian name, whatever language is selected.
            tvTitle.text = lesson.topic.italian()
            txtSubtitle.text = localizedSubtitle(lesson)
            tvTitle.setTextColor(Color.rgb(80, 82, 82))
            txtSubtitle.setTextColor(Color.parseColor("#9D9DA0"))
            tvTitle.typeface = typeface
            txtSubtitle.typeface = typeface
            RequestManagers.with(this@CuteLessonsForm)
                .load(Uri.parse("file:///android_asset/images/vocab/" + lesson.imageName + ".png"))
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .override(200, 200)
                )
                .clone()
                .into(ivIcon)

            // Show learning progress for topics
            try {
                val pbProgress = v.findViewById<View>(R.id.progressBar) as ProgressBar
                // Reset to visible first, because a recycled row may come from a game whose bar
                // was hidden.
                pbProgress.visibility = View.VISIBLE

                // Special games don't have progress bar - pair of pictures, plural nouns, compound word, capitals, sentences
                if (lesson.lessonId == 11 || lesson.lessonId == 12 || lesson.lessonId == 13 || lesson.lessonId == 14 || lesson.lessonId == 15) {
                    // INVISIBLE rather than GONE, so the bar's space is kept and the row layout
                    // does not shift.
                    pbProgress.visibility = View.INVISIBLE
                } else {
                    // Show progress bar for regular topics; empty when the topic has no progress
                    pbProgress.progress = 0
                    // If the map is null or has no entry for this topic, !! throws here and the
                    // catch swallows it. The bar then shows progress 0, but max keeps whatever the
                    // recycled view had, e.g. a reused row that showed 7 of 10 now shows 0 of 10.
                    pbProgress.max = progressMap!![lesson.topic.name.lowercase()]!!.total
                    // Progress is set after max because ProgressBar clamps progress to the current
                    // max. With an old max of 5 and new values 12 of 20, setting progress first
                    // would store 5.
                    pbProgress.progress = progressMap!![lesson.topic.name.lowercase()]!!.progress
                }
            } catch (e: Exception) {
            }
            return v
        }
    }

    /**
     * Shows the stored score. It runs in onCreate and again in onResume, so a score earned inside
     * a lesson appears on return.
     */
    private fun updateScore() {
        val score = findViewById<TextView>(R.id.score)
        score.text = Prefs.getScore(this).toString()
    }

    override fun onBackPressed() {
        // The system back key does the same as the on-screen back controls.
        closeForm()
    }

    override fun onClick(v: View) {
            when (v.id) {
                // The image button and its surrounding layout both close the form.
                R.id.backbutton, R.id.relBack -> closeForm()
        }
    }

    /**
     * Order matters here: initDatabase precedes getDatabase, languageCode is read before rows are
     * drawn, and loadLessons precedes setupList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_more_lessons)
        initDatabase(this)
        // onResume runs right after onCreate and reloads this map again through refreshProgress.
        progressMap = getDatabase()?.loadTopicCounts(this, 1)
        languageCode = Prefs.getLanguage(this)
        val formTitle = findViewById<View>(R.id.form_title) as TextView
        formTitle.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        // A safe cast, so styling is skipped when the layout has no score view.
        val formScore = findViewById<View>(R.id.score) as? TextView
        if (formScore != null) {
            formScore.typeface = typeface
        }
        val backbutton = findViewById<View>(R.id.backbutton) as ImageButton
        backbutton.setOnClickListener(this)
        val relBack = findViewById<View>(R.id.relBack) as RelativeLayout
        relBack.setOnClickListener(this)
        listView = findViewById<View>(R.id.lstList) as ListView
        listView!!.setOnItemClickListener { parent,
                                            view,
                                            position,
                                            id ->
            selectedLesson = listView!!.getItemAtPosition(position) as CuteLesson
            openLesson()
        }
        loadLessons()
        setupList()
        updateScore()
        // An AdView is created only when ads are not removed. Otherwise adView stays null, and the
        // lifecycle calls below are skipped.
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        if (adView != null) adView!!.destroy()
    }

    public override fun onPause() {
        super.onPause()
        // Pausing the banner while the activity is in the background stops its refresh, and
        // onResume resumes it.
        if (adView != null) adView!!.pause()
    }

    public override fun onResume() {
        super.onResume()
        try {
            updateScore()
            // All three steps share one try, so an exception in updateScore also skips resuming
            // the ad and refreshing progress.
            if (adView != null) adView!!.resume()
            refreshProgress()
        } catch (e: Exception) {
        }
    }
}
