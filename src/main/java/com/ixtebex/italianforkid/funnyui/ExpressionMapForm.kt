package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.adaptiveBannerSize
import app.vocab.getTopicTitle
import app.vocab.initDatabase
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale

/**
 * Lists the expression topics, ticks the lessons done so far, and opens ReviewExpressionsForm for
 * a tapped topic.
 */
class ExpressionMapForm : AppCompatActivity(), View.OnClickListener {

    // === View references ===
    private lateinit var listView: ListView

    // === AdMob banner ===
    private var adView: AdView? = null

    /**
     * Represents a single lesson row in the list.
     * [id] is used as a numeric identifier for the lesson,
     * compared with [Prefs.getCurrentLesson] to decide which rows are selected in the UI.
     */
    class LessonItem(
        val id: Int,
        val title: String,
        val backgroundRes: Int,
        val titleColor: Int,
        val iconRes: Int,
        val subtitle: String,
        val subtitleColor: Int,
    )

    // === Data for list ===
    private lateinit var data: ArrayList<LessonItem>

    // === Adapter for rows ===
    private lateinit var adapter: ExpressionAdapter

    // === Custom fonts ===
    private val boldFont = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private val regularFont = FontLoader.load("fonts/Dosis-Regular.ttf", this)

    /**
     * Adapter that renders topic/expression rows.
     *
     * Responsibilities:
     * - Inflate and recycle row views (ViewHolder pattern)
     * - Bind [LessonItem] data to row views
     * - Show/hide the "completed" check icon based on [Prefs.getCurrentLesson]
     */
    private inner class ExpressionAdapter(
        context: Context,
        textViewResourceId: Int,
        itemsArray: ArrayList<LessonItem>,
    ) : ArrayAdapter<LessonItem>(context, textViewResourceId, itemsArray) {
        private val myItems: ArrayList<LessonItem> = itemsArray

        // Holder for row views – reduces findViewById calls and improves performance
        private inner class ViewHolder {
            var rowContent: RelativeLayout? = null
            var iconView: ImageView? = null
            var titleView: TextView? = null
            var subtitleView: TextView? = null
            var tickView: ImageView? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder

            if (view == null) {
                // Inflate new row view
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // With a null parent, the layout params on the row's root are not applied.
                view = vi.inflate(R.layout.row_expressionmap, null)

                holder = ViewHolder()
                holder.rowContent = view.findViewById(R.id.relRowContent)
                // Set only when the row is inflated. Recycled rows keep this listener, and the tag
                // set on each bind makes a click open the row now shown.
                holder.rowContent!!.setOnClickListener(rowClickListener)

                holder.titleView = view.findViewById(R.id.textTitle)
                holder.subtitleView = view.findViewById(R.id.textSubtitle)
                holder.tickView = view.findViewById(R.id.imgTick)
                holder.iconView = view.findViewById(R.id.imgIcon)
                // The holder sits on the row root while the lesson id sits on rowContent, so the
                // two tags never overwrite each other.
                view.tag = holder
            } else {
                // Reuse existing view
                holder = view.tag as ViewHolder
            }

            val topic = myItems[position]

            // Bind data to views
            holder.rowContent!!.setBackgroundResource(topic.backgroundRes)
            // Uses the device locale, so case mapping follows the user's language settings.
            holder.titleView!!.text = topic.title.uppercase(Locale.getDefault())
            holder.subtitleView!!.text = topic.subtitle
            // The click listener turns this tag back into an Int through toString(), so the tag
            // must stay an integer id.
            holder.rowContent!!.setTag(topic.id)

            // Apply fonts
            holder.titleView!!.typeface = boldFont
            holder.subtitleView!!.typeface = regularFont

            // Apply row-specific colors
            holder.titleView!!.setTextColor(topic.titleColor)
            holder.subtitleView!!.setTextColor(topic.subtitleColor)

            // Load icon using Glide (with simple pixel sizing)
            val pxSize = 150
            // Scales every icon to 150×150 pixels whatever the screen density.
            RequestManagers
                .getManagerFromContext(context)
                .load(topic.iconRes)
                .apply(RequestOptions.circleCropTransform().override(pxSize, pxSize))
                .into(holder.iconView!!)

            // Read on every bind, so a redraw always picks up the latest saved lesson.
            val course = Prefs.getCurrentLesson(this@ExpressionMapForm)

            // Show a "tick" icon for already completed lessons
            // Note: id is compared numerically against [Prefs.getCurrentLesson].
            if (topic.id <= course) {
                holder.tickView!!.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the tick's space, so titles line up whether or
                // not the tick is shown.
                holder.tickView!!.visibility = View.INVISIBLE
            }

            return view
        }
    }

    /**
     * Scrolls the ListView so that the current active lesson is selected.
     */
    private fun scrollToCurrentLesson() {
        val currentCourse = Prefs.getCurrentLesson(this)

        // Selects the first row whose id matches. If none matches, for example a saved lesson of 0
        // or above 19, the list stays at the top.
        for (position in data.indices) {
            val topic = data[position]

            // Compare lesson id with the saved current course id
            if (topic.id == currentCourse) {
                listView.setSelection(position)
                break
            }
        }
    }

    /**
     * Closes this form and returns to the previous screen.
     */
    private fun closeForm() {
        finish()
    }


    private fun loadAd() {
        try {
            val layout: LinearLayout = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // GONE removes the banner's space when no ad arrives.
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            adView!!.visibility = View.VISIBLE

            // Add the AdView to the layout
            layout.addView(adView)

            val adRequest = AdRequest.Builder().build()
            val adSize = adaptiveBannerSize(this)
            // The size has to be set before loadAd, or the request cannot be made.
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch.
            // adView may still be null here if the failure came before it was created.
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Sets up the adapter and connects it to the ListView.
     */
    private fun setupAdapter() {
        try {
            // Create adapter with row layout and data source
            adapter = ExpressionAdapter(this, R.layout.row_expressionmap, data)
            listView.adapter = adapter
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Handles clicks on each topic row and opens [ReviewExpressionsForm]
     * for the selected course/lesson.
     */
    private val rowClickListener: View.OnClickListener = View.OnClickListener { v ->
        val courseId = Prefs.getCurrentLesson(this)

        val intent = Intent(this, ReviewExpressionsForm::class.java)
        // The review screen is not kept on the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

        // Pass the topic id and title of the selected row to ReviewExpressionsForm.
        intent.putExtra("course_id", v.tag.toString().toInt())
        // The title is looked up from the id rather than taken from the row, so getTopicTitle must
        // know ids 1–19.
        intent.putExtra("course_title", getTopicTitle(v.tag.toString().toInt()))

        startActivity(intent)
    }

    private fun updateScore() {
        val score = findViewById<TextView>(R.id.score)
        score.text = Prefs.getScore(this).toString()
    }

    /**
     * Event handler for click events.
     *
     * @param v the clicked view.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Both the back icon and the area around it close the form.
            R.id.backbutton,
            R.id.relBack,
                -> {
                // Close this form
                closeForm()
            }
        }
    }

    /**
     * Called when the system's Back button is clicked.
     */
    override fun onBackPressed() {
        // Close this form
        closeForm()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_expressionmap)
        initDatabase(this)

        // Apply custom fonts to UI
        val titleView = findViewById<TextView>(R.id.form_title)
        titleView.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        val scoreView = findViewById<View?>(R.id.score) as? TextView
        scoreView?.typeface = boldFont

        // Bind header buttons
        findViewById<ImageButton>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)

        // Bind ListView and initialise data + adapter
        listView = findViewById(R.id.lstList)

        // data is lateinit and is wrapped by the adapter, so it must be filled first.
        loadData()
        setupAdapter()

        // Update score and scroll to the user's current lesson
        updateScore()
        // Must run after setupAdapter, because setSelection has no effect on a list without an
        // adapter.
        scrollToCurrentLesson()

        // Load the banner only when the ads flag is 0
        val adsFlag = Prefs.getAdsRemoved(this)
        if (adsFlag == 0) {
            loadAd()
        }
    }

    private fun loadData() {
        // Ids run 1–19 in list order and must stay unique, since ticks, scrolling and the review
        // screen all key on them.
        data = ArrayList()
        data.add(LessonItem(1, "What's your name?", R.drawable.expr_introduction, Color.rgb(8, 182, 25), R.drawable.expr_name, "My name is Daniel.", Color.rgb(8, 182, 25)))
        data.add(LessonItem(2, "Greetings", R.drawable.expr_greetings, Color.rgb(241, 117, 105), R.drawable.expr_greeting, "Hello, how are you?", Color.rgb(241, 117, 105)))
        data.add(LessonItem(3, "Goodbye", R.drawable.expr_bgr_goodbye, Color.rgb(182, 136, 34), R.drawable.expr_bye, "Bye bye!", Color.rgb(182, 136, 34)))
        data.add(LessonItem(4, "Describing People", R.drawable.expr_bgr_describing, Color.rgb(109, 165, 210), R.drawable.expr_describing_people, "He has got big eyes.", Color.rgb(109, 165, 210)))
        data.add(LessonItem(5, "Ask about things", R.drawable.expr_bgr_ask, Color.rgb(71, 185, 180), R.drawable.expr_things, "These are pens.", Color.rgb(71, 185, 180)))
        data.add(LessonItem(6, "Possessives", R.drawable.expr_bgr_possessives, Color.rgb(195, 97, 199), R.drawable.expr_possessives, "She\u00a0has a cat.\u00a0Her\u00a0cat is nice.", Color.rgb(195, 97, 199)))
        data.add(LessonItem(7, "Colors", R.drawable.expr_bgr_colors, Color.rgb(226, 89, 153), R.drawable.expr_colors, "His shorts are blue.", Color.rgb(226, 89, 153)))
        data.add(LessonItem(8, "My Favourite Things", R.drawable.expr_introduction, Color.rgb(8, 182, 25), R.drawable.expr_favourite, "He likes coconut.", Color.rgb(8, 182, 25)))
        data.add(LessonItem(9, "Talking About Jobs", R.drawable.expr_bgr_goodbye, Color.rgb(182, 136, 34), R.drawable.expr_jobs, "He is a firefighter.", Color.rgb(182, 136, 34)))
        data.add(LessonItem(10, "Yes/No Questions", R.drawable.expr_bgr_yesno, Color.rgb(137, 139, 132), R.drawable.expr_yes_no, "Do you like cats?", Color.rgb(137, 139, 132)))
        data.add(LessonItem(11, "How Old Are You?", R.drawable.expr_greetings, Color.rgb(241, 117, 105), R.drawable.expr_how_old, "I\u2019m ten years old.", Color.rgb(241, 117, 105)))
        data.add(LessonItem(12, "How Many?", R.drawable.expr_bgr_describing, Color.rgb(109, 165, 210), R.drawable.expr_how_many, "How many sweets did you eat?", Color.rgb(109, 165, 210)))
        data.add(LessonItem(13, "How Much?", R.drawable.expr_bgr_colors, Color.rgb(226, 89, 153), R.drawable.expr_how_much, "How much is the pen?", Color.rgb(226, 89, 153)))
        data.add(LessonItem(14, "Can you do it?", R.drawable.expr_bgr_ask, Color.rgb(71, 185, 180), R.drawable.expr_do_it, "I can speak English.", Color.rgb(71, 185, 180)))

        // The "\n" splits the title over two lines, and uppercase() keeps it.
        data.add(LessonItem(15, "Asking people \nto do things", R.drawable.expr_bgr_goodbye, Color.rgb(182, 136, 34), R.drawable.expr_ask, "Can you help me, please?", Color.rgb(182, 136, 34)))
        data.add(LessonItem(16, "Make requests", R.drawable.expr_introduction, Color.rgb(8, 182, 25), R.drawable.expr_request, "Can I sit here, please?", Color.rgb(8, 182, 25)))
        data.add(LessonItem(17, "Asking and telling \nthe time", R.drawable.expr_bgr_yesno, Color.rgb(137, 139, 132), R.drawable.expr_time, "It\u2019s six o\u2019clock.", Color.rgb(137, 139, 132)))
        data.add(LessonItem(18, "How is the weather?", R.drawable.expr_bgr_describing, Color.rgb(109, 165, 210), R.drawable.expr_weather, "It\u2019s sunny.", Color.rgb(109, 165, 210)))
        data.add(LessonItem(19, "There is. There are", R.drawable.expr_bgr_possessives, Color.rgb(195, 97, 199), R.drawable.expr_there, "There's a cup on the table.", Color.rgb(195, 97, 199)))
    }

    override fun onResume() {
        super.onResume()
        try {
            updateScore()
            adView?.resume()
            // Redraws the rows so the ticks follow any lesson saved while another screen was open.
            // The catch also absorbs the error of using the adapter if setupAdapter failed.
            adapter.notifyDataSetChanged()
        } catch (_: Exception) {
            // ignore
        }
    }

    override fun onPause() {
        super.onPause()
        // adView is null when the ads flag kept the banner from loading, so the safe call skips
        // it.
        adView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }
}
