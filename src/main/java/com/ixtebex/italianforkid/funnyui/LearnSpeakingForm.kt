/*
 * Shows speaking topics in a two-column list read from an asset file, and opens a phrases screen
 * for the topic that is tapped. onCreate wires the back controls, then loadTopics reads lines
 * through readTopicsFile and pairs them into SpeakingTopic rows, which bindTopicList hands to
 * TopicAdapter. The adapter stores each row's SpeakingTopic as the tag of both panels, so the
 * shared left and right click listeners can read the id and English title to put in the Intent. A
 * banner ad is added only when the ads-removed preference is 0, and it is destroyed in onDestroy.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.adaptiveBannerSize
import java.io.BufferedReader
import java.io.InputStreamReader

class LearnSpeakingForm : AppCompatActivity(), View.OnClickListener {

    private var listView: ListView? = null
    private var topics: ArrayList<SpeakingTopic>? = null
    private var adapter: TopicAdapter? = null
    private var adView: AdView? = null

    /**
     * Both typefaces are loaded when the activity object is built, before onCreate runs, and
     * getView reuses them for every row.
     */
    private val boldTypeface: Typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private val regularTypeface: Typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)

    /**
     * Holds the six views of one inflated row and is stored as that row's tag, so a recycled row
     * skips the findViewById lookups.
     */
    private class TopicViewHolder {
        lateinit var txtLeftTitle: TextView
        lateinit var txtLeftSubtitle: TextView
        lateinit var relLeftPanel: RelativeLayout
        lateinit var txtRightTitle: TextView
        lateinit var txtRightSubtitle: TextView
        lateinit var relRightPanel: RelativeLayout
    }

    /**
     * One list row: the left fields come from one TopicLine and the right fields from the next
     * one. An empty rightId marks a row with no right topic, and getView hides the right panel for
     * it.
     */
    class SpeakingTopic(
        var leftEnTitle: String,
        var leftFoTitle: String,
        var leftId: String,
        var leftColor: String,
        var rightEnTitle: String,
        var rightFoTitle: String,
        var rightId: String,
        var rightColor: String
    )

    /**
     * One parsed asset line. The file columns, split on '|', are enTitle, foTitle, topicId and
     * colorCode, at indexes 0 to 3.
     */
    class TopicLine(
        val enTitle: String,
        val foTitle: String,
        val topicId: String,
        val colorCode: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.form_learn_speaking)

        val formTitle = findViewById<View>(R.id.form_title) as TextView
        formTitle.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        (findViewById<View>(R.id.score) as? TextView)?.setTypeface(boldTypeface)

        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        listView = findViewById<View>(R.id.lstList) as ListView

        /**
         * bindTopicList dereferences topics, so loadTopics must run before it.
         */
        loadTopics()
        bindTopicList()
        showScore()

        /**
         * The banner is created only when the stored ads-removed value is exactly 0, so any other
         * value skips it.
         */
        if (Prefs.getAdsRemoved(this) == 0) {
            loadAd()
        }
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Releases the banner if loadAd created one. The null-safe call covers runs where ads were
        // removed and adView stays null.
        adView?.destroy()
    }

    private fun close() {
        finish()
    }

    private fun loadTopics() {
        val topicLines = readTopicsFile(this, "speaking.txt")
        topics = ArrayList()

        // Consecutive topics are paired into rows with a left and a right panel
        var currentTopic = SpeakingTopic("", "", "", "", "", "", "", "")

        // Odd lines become left panels and even lines become right panels. For example, five lines
        // A to E give the rows (A,B), (C,D) and (E, empty).
        for ((index, line) in topicLines!!.withIndex()) {
            if (currentTopic.leftId == "") {
                currentTopic.leftId = line.topicId
                currentTopic.leftEnTitle = line.enTitle
                currentTopic.leftFoTitle = line.foTitle
                currentTopic.leftColor = line.colorCode
                // A lone left topic is added only when it is the last line; otherwise it waits for
                // its right partner. With an even count, the fresh empty topic left over after the
                // last pair is never added.
                if (index != topicLines.size - 1) continue
                topics?.add(currentTopic)
            } else {
                currentTopic.rightId = line.topicId
                currentTopic.rightEnTitle = line.enTitle
                currentTopic.rightFoTitle = line.foTitle
                currentTopic.rightColor = line.colorCode
                topics?.add(currentTopic)
                currentTopic = SpeakingTopic("", "", "", "", "", "", "", "")
            }
        }
    }

    /**
     * Returns null if anything throws. This includes a missing asset and any kept line with fewer
     * than four '|' fields, because fields[3] is then out of bounds, so one bad line discards the
     * whole file.
     */
    private fun readTopicsFile(context: Context, filePath: String?): ArrayList<TopicLine>? {
        return try {
            val assetTopics = ArrayList<TopicLine>()
            val input = context.assets.open(filePath!!)
            val reader = BufferedReader(InputStreamReader(input))

            var line: String? = reader.readLine()
            while (line != null) {
                // Skip comment lines and blank lines
                if (!line.trim().contains("//") && line.trim().isNotEmpty()) {
                    val fields = line.split('|')
                    val topicId = fields[2].trim()
                    val enTitle = fields[0].trim()
                    val foTitle = fields[1].trim()
                    val colorCode = fields[3].trim()
                    assetTopics.add(TopicLine(enTitle, foTitle, topicId, colorCode))
                }
                line = reader.readLine()
            }
            reader.close()
            input.close()
            assetTopics
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * getView sets the tag to the row's SpeakingTopic. The left panel passes leftId and
     * leftEnTitle as the "topic_id" and "title" extras.
     */
    private val leftClickListener = View.OnClickListener { view ->
        val topic = view.tag as SpeakingTopic
        val intent = Intent(this, LearnSpeakingPhrasesForm::class.java)
        intent.putExtra("topic_id", topic.leftId)
        intent.putExtra("title", topic.leftEnTitle)
        startActivity(intent)
    }

    /**
     * Same as the left listener, but it sends the right-hand id and English title.
     */
    private val rightClickListener = View.OnClickListener { view ->
        val topic = view.tag as SpeakingTopic
        val intent = Intent(this, LearnSpeakingPhrasesForm::class.java)
        intent.putExtra("topic_id", topic.rightId)
        intent.putExtra("title", topic.rightEnTitle)
        startActivity(intent)
    }

    /**
     * The banner is made visible before loading. The listener then leaves it shown when an ad
     * loads, or collapses it to GONE when loading fails.
     */
    private fun loadAd() {
        try {
            val container = findViewById<View>(R.id.adViewContainerMain) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE
            container.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd, because the banner needs a size before a request
            // is made.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun bindTopicList() {
        try {
            // Any exception here, including null topics, is swallowed, which leaves the list with
            // no adapter and shows no rows.
            adapter = TopicAdapter(this, R.layout.row_speaking_topic, topics!!)
            listView!!.adapter = adapter
        } catch (ignored: Exception) {
        }
    }

    /**
     * Shows the stored score as plain text in the header.
     */
    private fun showScore() {
        (findViewById<View>(R.id.score) as TextView).text = Prefs.getScore(this).toString()
    }

    /**
     * Both the back button and the area around it close the screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack, R.id.backbutton -> close()
        }
    }

    /**
     * Back is routed through close, so it finishes this activity in the same way as the on-screen
     * back control.
     */
    override fun onBackPressed() {
        close()
    }

    private inner class TopicAdapter(
        context: Context,
        layoutResId: Int,
        private val items: ArrayList<SpeakingTopic>
    ) :
        ArrayAdapter<SpeakingTopic>(context, layoutResId, items) {
        /**
         * A new row is inflated and its holder is built only when there is no view to recycle, so
         * click listeners are attached once per inflated row. A recycled row gets its holder back
         * from its tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view = convertView
            val viewHolder: TopicViewHolder?
            if (view == null) {
                val inflater = this@LearnSpeakingForm.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.row_speaking_topic, null)
                viewHolder = TopicViewHolder()
                viewHolder.txtLeftTitle = view.findViewById<View>(R.id.txtLeftTitle) as TextView
                viewHolder.txtLeftSubtitle = view.findViewById<View>(R.id.txtLeftSubtitle) as TextView
                viewHolder.txtRightTitle = view.findViewById<View>(R.id.txtRightTitle) as TextView
                viewHolder.txtRightSubtitle = view.findViewById<View>(R.id.txtRightSubtitle) as TextView
                viewHolder.relLeftPanel = view.findViewById<View>(R.id.relLeftPanel) as RelativeLayout
                viewHolder.relLeftPanel.setOnClickListener(leftClickListener)
                viewHolder.relRightPanel = view.findViewById<View>(R.id.relRightPanel) as RelativeLayout
                viewHolder.relRightPanel.setOnClickListener(rightClickListener)
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as TopicViewHolder?
            }
            val topic = items[position]
            // The tags are set again on every call, because a recycled row may now be showing a
            // different position.
            viewHolder?.relLeftPanel?.tag = topic
            viewHolder?.relRightPanel?.tag = topic

            viewHolder?.txtLeftTitle?.text = topic.leftFoTitle
            viewHolder?.txtLeftTitle?.setTypeface(boldTypeface)
            viewHolder?.txtLeftSubtitle?.text = topic.leftEnTitle
            viewHolder?.txtLeftSubtitle?.setTypeface(regularTypeface)

            viewHolder?.txtRightTitle?.text = topic.rightFoTitle
            viewHolder?.txtRightTitle?.setTypeface(boldTypeface)
            viewHolder?.txtRightSubtitle?.text = topic.rightEnTitle
            viewHolder?.txtRightSubtitle?.setTypeface(regularTypeface)

            // Visibility is reset first, because a recycled row may have been hidden for an
            // earlier odd last row. INVISIBLE keeps the panel's layout space.
            viewHolder?.relRightPanel?.visibility = View.VISIBLE
            if (topic.rightId == "") {
                viewHolder?.relRightPanel?.visibility = View.INVISIBLE
            }
            return view
        }
    }
}
