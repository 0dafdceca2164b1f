/*
 * Shows one page of a daily leaderboard fetched from a server, with the user's own rank, local
 * score and page buttons. onCreate binds the views, shows the stored score and calls loadScores,
 * which posts a ScoresRequest and waits. When the response arrives, it is parsed into ScoreItem
 * rows behind a header row and shown through ScoreAdapter. The pager buttons change page (read by
 * ScoresRequest) and reload. They stay disabled while a request is in flight.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError

import com.bumptech.glide.request.RequestOptions

import com.ixtebex.italianforkid.App
import com.ixtebex.italianforkid.R

import com.google.android.gms.ads.AdView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.avatarNameToKey
import app.vocab.dpToPixels

class LeaderboardDailyActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var infoText: TextView
    private lateinit var myRankText: TextView
    private lateinit var scoreText: TextView
    private var adView: AdView? = null
    private lateinit var items: ArrayList<ScoreItem?>
    /**
     * Public because ScoresRequest reads it as the page parameter; each page holds 100 ranks, so
     * page 2 covers ranks 201 to 300.
     */
    var page = 0
    /**
     * Kept from the last response that carried an own-status entry; 0 means no rank is known yet.
     */
    private var myRank = 0
    private lateinit var listView: ListView
    private lateinit var loadingText: TextView
    /**
     * Set only by jumpToMyPage and cleared by the other page moves, so the list scrolls to the
     * user's row only after a jump to their page.
     */
    private var scrollToMe = false
    /**
     * Disabled during a request so taps cannot change page while a response is still pending.
     */
    private fun setPagerButtonsEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.btnTopPage).isEnabled = enabled
        findViewById<Button>(R.id.btnNextPage).isEnabled = enabled
        findViewById<Button>(R.id.btnPreviousPage).isEnabled = enabled
        findViewById<Button>(R.id.btnYourPage).isEnabled = enabled
    }

    /**
     * Needs items to be filled first; it is only called from the response handler after the list
     * is rebuilt.
     */
    private fun scrollToSelf() {
        val myid: Int = Prefs.getUserId(this)
        for (i in items.indices) {
            // The header row has user id -1 and never matches, so the loop stops at the user's
            // first real row, if any.
            if (items[i]!!.getUserId() == myid) {
                // Puts the user's row about three rows below the top, e.g. index 10 selects 7;
                // indexes 0 to 3 clamp to 0.
                var pos = i - 3
                if (pos < 0) pos = 0
                listView.setSelection(pos)
                break
            }
        }
    }

    private inner class ScoreAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<ScoreItem?>
    ) :
        ArrayAdapter<ScoreItem?>(context, resource, items) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var convertView = convertView
            // Rows are recycled, so every visibility, color and background set below is reset on
            // each call rather than only when inflating.
            if (convertView == null) {
                val vi =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = vi.inflate(R.layout.score_row, null)
            }
            val item: ScoreItem? = items[position]
            val txtRank = convertView!!.findViewById(R.id.rank) as TextView
            txtRank.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
            txtRank.text = item!!.getRank()
            val txtName = convertView.findViewById(R.id.name) as TextView
            txtName.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
            txtName.text = item.getName()
            val txtScore = convertView.findViewById(R.id.score) as TextView
            txtScore.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
            txtScore.text = item.getScore()
            val rankimg = convertView.findViewById(R.id.imgRank) as ImageView
            // Start each row with the number shown and the star hidden; only the top-ten branch
            // below swaps them.
            rankimg.visibility = View.GONE
            txtRank.visibility = View.VISIBLE
            val avatar = convertView.findViewById(R.id.avatar) as ImageView
            // The header row's "*" avatar clears the image; any other name is mapped to an asset
            // key and loaded from the bundled avatar images, with a placeholder on failure.
            if (item.getAvatar() == "*") avatar.setImageResource(0) else {
                RequestManagers.with(this@LeaderboardDailyActivity)
                    .load(Uri.parse("file:///android_asset/images/avatars/" + avatarNameToKey(item.getAvatar()) + ".png"))
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.unnamed_user)
                            .error(R.drawable.unnamed_user).override(80, 80)
                    )
                    .into(avatar)
            }
            // Default color for ranks above ten; the when below overrides it for the header and
            // each top-ten tier.
            txtRank.setTextColor(Color.parseColor("#869AB7"))
            txtName.setTextColor(Color.parseColor("#869AB7"))
            txtScore.setTextColor(Color.parseColor("#869AB7"))
            when (item.getRank()) {
                "#" -> {
                    txtRank.setTextColor(Color.rgb(227, 131, 27))
                    txtName.setTextColor(Color.rgb(227, 131, 27))
                    txtScore.setTextColor(Color.rgb(227, 131, 27))
                }
                "1" -> {
                    txtRank.setTextColor(Color.rgb(172, 65, 183))
                    txtName.setTextColor(Color.rgb(172, 65, 183))
                    txtScore.setTextColor(Color.rgb(172, 65, 183))
                }
                "2", "3", "4" -> {
                    txtRank.setTextColor(Color.rgb(62, 168, 74))
                    txtName.setTextColor(Color.rgb(62, 168, 74))
                    txtScore.setTextColor(Color.rgb(62, 168, 74))
                }
                "5", "6", "7", "8", "9", "10" -> {
                    txtRank.setTextColor(Color.parseColor("#5AA2F9"))
                    txtName.setTextColor(Color.parseColor("#5AA2F9"))
                    txtScore.setTextColor(Color.parseColor("#5AA2F9"))
                }
            }
            // The top ten ranks show a star image in place of the rank number
            if (item.getRank() != "#") {
                // Ranks above ten fall to -1, which leaves the plain rank number visible.
                val id: Int = when (item.getRank()) {
                    "1" -> R.drawable.star_top1
                    "2" -> R.drawable.star_top2
                    "3" -> R.drawable.star_top3
                    "4" -> R.drawable.star_top4
                    "5" -> R.drawable.star_top5
                    "6" -> R.drawable.star_top6
                    "7" -> R.drawable.star_top7
                    "8" -> R.drawable.star_top8
                    "9" -> R.drawable.star_top9
                    "10" -> R.drawable.star_top10
                    else -> -1
                }
                if (id != -1) {
                    rankimg.setImageResource(id)
                    txtRank.visibility = View.GONE
                    rankimg.visibility = View.VISIBLE
                }
            }
            // The white reset is needed because a recycled view may have carried the highlight
            // from the user's own row.
            convertView.setBackgroundColor(Color.rgb(255, 255, 255))
            if (item.getUserId() == Prefs.getUserId(this@LeaderboardDailyActivity)) convertView.setBackgroundColor(
                Color.rgb(177, 255, 106)
            )
            return convertView
        }
    }

    /**
     * Shows the loading text and disables paging, then queues a request for the current page. Both
     * the success and error paths restore the buttons and hide the loading text.
     */
    private fun loadScores() {
        try {
            loadingText.visibility = View.VISIBLE
            setInfoVisible(false)
            setPagerButtonsEnabled(false)
            val responseListener = Response.Listener { response: String? ->
                try {
                    val ar = JSONArray(response!!)
                    val ownStatus = ar.getJSONArray(0)
                    val itemArray = ar.getJSONArray(1)
                    // The pending score went out as the addscore parameter, so it is cleared once
                    // the reply parses as an array holding both parts.
                    Prefs.setAddScore(
                        this,
                        0
                    )
                    // When own status is empty, myRank and the "Me" text keep their earlier
                    // values.
                    if (ownStatus.length() > 0) {
                        myRank = ownStatus.getJSONObject(0).getInt("rank")
                        myRankText.text = "Me #" + ownStatus.getJSONObject(0).getInt("rank")
                    }
                    items = ArrayList()
                    // Header row: user id -1, "*" avatar and rank "#" make the adapter style it as
                    // column titles with no avatar or star.
                    var item = ScoreItem(-1, "Name", "Score", "*")
                    item.setRank("#")
                    items.add(item)
                    var itemObj: JSONObject
                    val length = itemArray.length()
                    for (i in 0 until length) {
                        itemObj = itemArray.getJSONObject(i)
                        item = ScoreItem(
                            itemObj.getInt("userid"),
                            itemObj.getString("name"),
                            itemObj.getInt("score").toString(),
                            itemObj.getString("avatar")
                        )
                        // The rank comes from position rather than the server, e.g. page 1, index
                        // 4 gives "105".
                        item.setRank((page * 100 + (i + 1)).toString())
                        items.add(item)
                    }
                    // A reply with only the header means the page ran past the end. The page
                    // number resets to 0 without a reload, so the next request asks for the first
                    // page.
                    if (items.size <= 1 && page > 0) page = 0
                    findViewById<Button>(R.id.btnYourPage).visibility = View.INVISIBLE
                    if (myRank > 0) findViewById<Button>(R.id.btnYourPage).visibility =
                        View.VISIBLE
                    listView.adapter = ScoreAdapter(this, R.layout.score_row, items)
                    if (scrollToMe) scrollToSelf()
                    infoText.text = ""
                    // User id 0 means no name has been set; the rank text is cleared and the info
                    // bar explains why.
                    if (Prefs.getUserId(this) == 0) {
                        myRankText.text = ""
                        setInfoVisible(true)
                        infoText.text = "You need to set your name to submit your score"
                    }
                } catch (e: JSONException) {
                    setInfoVisible(true)
                    infoText.text = "Error. Please check your internet connection."
                    loadingText.visibility = View.GONE
                } finally {
                    setPagerButtonsEnabled(true)
                    loadingText.visibility = View.GONE
                }
            }
            val errorListener = Response.ErrorListener { error: VolleyError? ->
                setInfoVisible(true)
                infoText.text = "Error. Please check your internet connection."
                loadingText.visibility = View.GONE
                setPagerButtonsEnabled(true)
            }
            val scoresRequest = ScoresRequest(
                "https://leaderboard.example/i4k/get_daily_scores.php",
                this,
                responseListener,
                errorListener
            )
            // Queued on the application-wide queue under the tag "get_scores".
            App.getInstance()!!.addToRequestQueue(scoresRequest, "get_scores")
        } catch (e: Exception) {
            loadingText.visibility = View.GONE
            setPagerButtonsEnabled(true)
        }
    }

    private fun nextPage() {
        try {
            scrollToMe = false
            // There is no upper bound here; going past the last page is handled when the empty
            // reply arrives.
            ++page
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun previousPage() {
        try {
            scrollToMe = false
            // Page 0 is the floor; pressing at the top does nothing and sends no request.
            if (page > 0) {
                --page
                loadScores()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Collapses the info bar by setting its height to 0 instead of changing visibility, and
     * restores a 30 dp height to show it.
     */
    private fun setInfoVisible(visible: Boolean) {
        val par = infoText.layoutParams
        par.height = if (visible) dpToPixels(this, 30) else 0
        infoText.layoutParams = par
    }

    private fun firstPage() {
        try {
            scrollToMe = false
            page = 0
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun showScore() {
        scoreText.text = Prefs.getScore(this).toString()
    }

    private fun jumpToMyPage() {
        try {
            scrollToMe = true
            // Integer division maps a rank to its page, e.g. rank 250 gives (249)/100 = 2 and rank
            // 100 gives 0; with myRank 0 the result is also 0.
            page = (myRank - 1) / 100
            if (page >= 0) loadScores()
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.relBack, R.id.backbutton -> finish()
            R.id.btnNextPage -> nextPage()
            R.id.btnPreviousPage -> previousPage()
            R.id.btnTopPage -> firstPage()
            R.id.btnYourPage -> jumpToMyPage()
        }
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
        adView?.resume()
    }

    /**
     * The views must be bound before loadScores, because the request listeners and setInfoVisible
     * use these lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard_daily)
        scoreText  = findViewById(R.id.score)
        infoText	 = findViewById(R.id.info)
        myRankText = findViewById(R.id.myrank)
        listView	 = findViewById(R.id.lstList)
        loadingText = findViewById(R.id.loading)
        loadingText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        loadingText.visibility = View.VISIBLE
        // Hidden until a response reports a positive rank for the user.
        findViewById<Button>(R.id.btnYourPage).visibility = View.INVISIBLE
        setInfoVisible(false)

        // Add Button Listeners
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnNextPage).setOnClickListener(this)
        findViewById<Button>(R.id.btnPreviousPage).setOnClickListener(this)
        findViewById<Button>(R.id.btnTopPage).setOnClickListener(this)
        findViewById<Button>(R.id.btnYourPage).setOnClickListener(this)
        infoText.text = ""
        showScore()
        loadScores()
    }

    /**
     * Score is stored as text for direct display. Rank is set after construction because it
     * depends on the page and the row position.
     */
    private inner class ScoreItem(
        private val userId: Int,
        private val name: String,
        private val score: String,
        private val avatar: String
    ) {
        private var rank: String? = null

        fun getRank(): String? {
            return rank
        }

        fun setRank(rank: String?) {
            this.rank = rank
        }

        fun getUserId(): Int {
            return userId
        }

        fun getName(): String {
            return name
        }

        fun getScore(): String {
            return score
        }

        fun getAvatar(): String {
            return avatar
        }
    }
}
