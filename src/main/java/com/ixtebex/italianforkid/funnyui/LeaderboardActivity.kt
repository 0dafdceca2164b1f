/*
 * Shows a paged leaderboard of 100 rows per page. On create it shows the locally stored score,
 * then posts the user's profile, score and pending added score, with the current page, to a scores
 * endpoint, and lists the returned rankings through ScoreAdapter. The response's first array holds
 * the user's own rank and the second holds the page's rankings. The fields page, myRank and
 * scrollToMyRank are shared state: navigation methods change them before calling loadScores, and
 * ScoresRequest reads page when Volley builds the POST body. Paging buttons are disabled while a
 * request is pending, and a banner ad loads only when Prefs says ads are not removed.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.italianforkid.App
import com.ixtebex.italianforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.json.JSONArray
import org.json.JSONException
import app.vocab.FontLoader
import app.vocab.Prefs
import app.vocab.adaptiveBannerSize
import app.vocab.avatarNameToKey
import app.vocab.dpToPixels

/**
 * One click listener serves the back views, every paging button and the daily board button, and
 * onClick routes each by view id.
 */
class LeaderboardActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var loadingView: TextView
    private lateinit var listView: ListView
    private lateinit var scoreView: TextView
    private lateinit var myRankView: TextView
    private lateinit var infoView: TextView
    /**
     * Rebuilt on every successful response with a header entry at index 0, so user rows start at
     * index 1. It is first assigned inside the response listener.
     */
    private lateinit var scoreList: ArrayList<ScoreEntry>
    private var adView: AdView? = null

    /**
     * Zero-based page index. It is sent to the server as the page parameter and is used to number
     * rows.
     */
    private var page = 0
    /**
     * The user's global rank as reported by the server. It stays 0 while responses carry an empty
     * rank array, and a value of 0 keeps btnYourPage hidden.
     */
    private var myRank: Int = 0
    /**
     * Set to true only by showMyPage and cleared by the other navigation methods. It is read once
     * the list has been rebuilt.
     */
    private var scrollToMyRank: Boolean = false

    override fun onCreate(state: Bundle?) {

        super.onCreate(state)

        setContentView(R.layout.activity_leaderboard)

        scoreView = findViewById(R.id.score)
        infoView = findViewById(R.id.info)
        myRankView = findViewById(R.id.myrank)
        listView = findViewById(R.id.lstList)

        loadingView = findViewById(R.id.loading)
        loadingView.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        loadingView.setVisibility(View.VISIBLE)

        (findViewById(R.id.btnYourPage) as Button).setVisibility(View.INVISIBLE)

        // The info strip starts collapsed and only opens when there is a message to show.
        setInfoVisible(false)

        // btnDailyBoard gets this listener too, but setButtonsEnabled leaves it enabled while a
        // request is pending.
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        (findViewById(R.id.relBack) as RelativeLayout).setOnClickListener(this)
        (findViewById(R.id.btnNextPage) as Button).setOnClickListener(this)
        (findViewById(R.id.btnPreviousPage) as Button).setOnClickListener(this)
        (findViewById(R.id.btnTopPage) as Button).setOnClickListener(this)
        (findViewById(R.id.btnYourPage) as Button).setOnClickListener(this)
        (findViewById(R.id.btnDailyBoard) as Button).setOnClickListener(this)

        infoView.text = ""

        // The stored score is shown at once, without waiting for the network.
        showScore()

        loadScores()

        // The banner is built only when getAdsRemoved returns 0, so adView stays null in every
        // other case.
        if (Prefs.getAdsRemoved(this) == 0) {

            loadAd()

        }

    }

    /**
     * Hides the strip by setting its height to 0 instead of changing its visibility. When shown,
     * it takes 30 dp converted to pixels.
     */
    private fun setInfoVisible(isVisible: Boolean) {

        val infoLayoutParams = infoView.getLayoutParams()
        // A height of 0 collapses the strip; otherwise it gets 30 dp converted to pixels.
        infoLayoutParams.height = if (!isVisible) 0 else dpToPixels(this, 30)

        infoView.setLayoutParams(infoLayoutParams)
    }

    /**
     * Builds the AdView in code and adds it to the container. The listener hides the banner on a
     * failed load and shows it on success.
     */
    private fun loadAd() {

        try {

            val adContainer = findViewById(R.id.adViewContainer) as LinearLayout

            adView = AdView(this)
            adView!!.setAdUnitId("YOUR_AD_UNIT_ID")

            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {

                        adView!!.visibility = View.GONE

                }

                override fun onAdLoaded() {

                        adView!!.visibility = View.VISIBLE

                }

            })

            adView!!.visibility = View.VISIBLE

            adContainer.addView(adView)

            // Create an ad request.
            val adRequest = AdRequest.Builder().build();

            // The adaptive size is set before loadAd is called, because an AdView needs both its
            // unit id and its size before it can make a request.
            val adSize = adaptiveBannerSize(this);

            adView!!.setAdSize(adSize);

            adView!!.loadAd(adRequest);

        } catch (t: java.lang.NoClassDefFoundError) {

            adView?.visibility = View.GONE

        } catch (t: Exception) {

            adView?.visibility = View.GONE

        }

    }

    private fun showScore() {

        scoreView.text = Prefs.getScore(this).toString()

    }

    /**
     * Shows the loading label, collapses the info strip and disables the paging buttons, then
     * queues the POST under the tag "get_scores". The success and error listeners always hide the
     * loading label and re-enable the buttons.
     */
    private fun loadScores() {

        try {

            loadingView.visibility = View.VISIBLE

            setInfoVisible(false)

            setButtonsEnabled(false)


            val request = ScoresRequest(
                "https://api.example/i4k/getscores_v5.php",
                this,

                Response.Listener<String> { response ->

                    // Control variables
                    var handleException = false
                    var userId: Int
                    var i: Int

                    try {

                        // The expected shape is an outer array of two arrays: index 0 holds an
                        // object with "rank", or is empty; index 1 holds objects with userid,
                        // name, score and avatar.
                        val scores = JSONArray(response)
                        val myRank = scores.getJSONArray(0)
                        val rankings = scores.getJSONArray(1)

                        // The pending added score is reset to 0 only after both inner arrays have
                        // parsed, since it was just sent as the addscore parameter.
                        Prefs.setAddScore(this, 0)

                        if (myRank.length() > 0) {

                            // The local val myRank shadows the field here, so the field must be
                            // written through this.
                            this.myRank = myRank.getJSONObject(0).getInt("rank")

                            myRankView.text = "Me #" + myRank.getJSONObject(0).getInt("rank")
                        }

                        scoreList = ArrayList()

                        // The header row uses userId -1 and the avatar "*", which ScoreAdapter
                        // treats as no image. Its rank "#" selects the header colours.
                        val header = ScoreEntry(
                            -1,
                            "Name", "Score",
                            "*"
                        )

                        header.rank = "#"

                        scoreList.add(header)

                        i = 0

                        // Get rankings item by item
                        val l = rankings.length()

                        while (i < l) {

                            val item = rankings.getJSONObject(i)

                            userId = item.getInt("userid")

                            val userName = item.getString("name")

                            val userScore = item.getInt("score").toString()

                            val avatar = item.getString("avatar")

                            val entry = ScoreEntry(
                                userId,
                                userName,
                                userScore,
                                avatar
                            )

                            // Ranks are numbered by pages of 100
                            entry.rank = (this.page * 100 + i + 1).toString()

                            scoreList.add(entry)

                            i++
                        }

                        // A page that returns no rankings leaves only the header. page then goes
                        // back to 0 without a reload, so the next Next or Previous counts from the
                        // top.
                        if (scoreList.size <= 1 && this.page > 0) {

                            this.page = 0

                        }

                        (this.findViewById(R.id.btnYourPage) as Button).visibility = View.INVISIBLE

                        // The "your page" button appears only when the server reported a positive
                        // rank.
                        if (this.myRank > 0) {
                            (this.findViewById(R.id.btnYourPage) as Button).visibility = View.VISIBLE
                        }

                        // A new adapter is built on each load.
                        this.listView.adapter = ScoreAdapter(
                            this, R.layout.score_row,
                            this.scoreList
                        )


                        // The scroll runs after the adapter is set, so setSelection refers to the
                        // new rows.
                        if (this.scrollToMyRank) {

                            this.scrollToMyRank()

                        }

                        infoView.text = ""

                        // A user id of 0 in Prefs means no registered name. In that case the rank
                        // label is cleared and a prompt is shown in its place.
                        if (Prefs.getUserId(this) == 0) {

                            myRankView.text = "Me#"

                            setInfoVisible(true)

                            infoView.text = "You need to set your name to submit your score"

                        }


                    } catch (e: JSONException) {

                        // Any missing key or wrong type in the response lands here, including a
                        // reply that is not JSON at all.
                        handleException = true

                        // Something went wrong
                        setInfoVisible(true)

                        infoView.text = "Error. Please check your internet connection."


                    } finally {

                        if (handleException) {

                            loadingView.visibility = View.GONE
                        }

                        // The finally block re-enables the buttons and hides the loading label
                        // whether parsing succeeded or failed.
                        setButtonsEnabled(true)

                        loadingView.visibility = View.GONE

                    }



                },
                Response.ErrorListener {

                    // Volley calls this listener for network failures and HTTP error responses.
                    setInfoVisible(true)

                    infoView.text = "Error. Please check your internet connection."


                    loadingView.visibility = View.GONE

                    setButtonsEnabled(true)


                }
            )

            // App.instance!! throws if the application instance is unset, and the outer catch then
            // restores the buttons. That catch only covers failures that happen while the request
            // is built or queued.
            App.instance!!.addToRequestQueue(request, "get_scores")

        } catch (e: Exception) {

            loadingView.visibility = View.GONE
            setButtonsEnabled(true)
        }

    }

    /**
     * Only the four paging buttons are toggled. Back and the daily board stay usable.
     */
    private fun setButtonsEnabled(isButtonEnabled: Boolean) {

        (findViewById(R.id.btnTopPage) as Button).isEnabled = isButtonEnabled
        (findViewById(R.id.btnNextPage) as Button).isEnabled = isButtonEnabled
        (findViewById(R.id.btnPreviousPage) as Button).isEnabled = isButtonEnabled
        (findViewById(R.id.btnYourPage) as Button).isEnabled = isButtonEnabled
    }


    override fun onBackPressed() {

        finish()

    }


    override fun onPause() {

        super.onPause()

        // adView is null when ads are removed or when creation failed early, hence the safe calls
        // in all three lifecycle methods.
        adView?.pause()

    }


    override fun onResume() {

        super.onResume()

        adView?.resume()

    }


    override fun onDestroy() {

        super.onDestroy()

        adView?.destroy()
    }


    /**
     * rank is lateinit and reading it before it is set throws. Both the header and every ranking
     * row set it before being added to the list.
     */
    private inner class ScoreEntry {

        val userId: Int
        val name: String
        val score: String
        val avatar: String

        lateinit var rank: String

        internal constructor(userId: Int, name: String, score: String, avatar: String) {

            this.userId = userId
            this.name = name
            this.score = score
            this.avatar = avatar
        }
    }


    /**
     * Binds ScoreEntry rows. items is the same list that loadScores built, not a copy.
     */
    private inner class ScoreAdapter(context: Context, resource: Int, objects: ArrayList<ScoreEntry>) : ArrayAdapter<ScoreEntry>(context, resource, objects) {

        private val items: ArrayList<ScoreEntry> = objects


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Control variable
            var view = convertView

            // Recycled row views are reused, and a new row is inflated without a parent only when
            // none is supplied.
            if (view == null) {

                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                view = inflater.inflate(R.layout.score_row, null)
            }

            val item = items[position]


            val rankView = view!!.findViewById(R.id.rank) as TextView

            rankView.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this@LeaderboardActivity))
            rankView.text = item.rank


            val nameView = view.findViewById(R.id.name) as TextView

            nameView.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this@LeaderboardActivity))
            nameView.text = item.name

            val itemScore = view.findViewById(R.id.score) as TextView

            itemScore.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this@LeaderboardActivity))
            itemScore.text = item.score

            val imgRankView = view.findViewById(R.id.imgRank) as ImageView
            // Rows are recycled, so every bind first resets to the text rank with the image
            // hidden. The branches below then switch the image back on where needed.
            imgRankView.visibility = View.GONE
            rankView.visibility = View.VISIBLE


            val avatarView = view.findViewById(R.id.avatar) as ImageView

            // "*" marks the header row, and setImageResource(0) clears any avatar left over from a
            // recycled row.
            if (item.avatar == "*") {

                avatarView.setImageResource(0)

            }else {
                // Other avatars are read from app assets under a key from avatarNameToKey, sized
                // 80 by 80. unnamed_user is shown while loading and when the file fails to load.
                Glide.with(this@LeaderboardActivity)

                    .load(Uri.parse("file:///android_asset/images/avatars/" + avatarNameToKey(item.avatar) + ".png"))
                    .apply(RequestOptions().placeholder(R.drawable.unnamed_user).error(R.drawable.unnamed_user).override(80, 80))
                    .into(avatarView)

            }


            // - - - Score row color
            rankView.setTextColor(Color.parseColor("#869AB7"))
            nameView.setTextColor(Color.parseColor("#869AB7"))
            itemScore.setTextColor(Color.parseColor("#869AB7"))

            // Ranks are matched as strings: "#" is the header, "1" to "10" get star images and
            // colours, and anything else keeps the default colour and the number. Ranks 1 to 10
            // occur only on page 0.
            when (item.rank) {

                "#" -> {

                    rankView.setTextColor(Color.rgb(227, 131, 27))
                    nameView.setTextColor(Color.rgb(227, 131, 27))
                    itemScore.setTextColor(Color.rgb(227, 131, 27))

                }

                "1" -> {

                    rankView.setTextColor(Color.rgb(172, 65, 183))
                    nameView.setTextColor(Color.rgb(172, 65, 183))
                    itemScore.setTextColor(Color.rgb(172, 65, 183))

                    imgRankView.setImageResource(R.drawable.star_top1)

                    rankView.visibility = View.GONE
                    imgRankView.visibility = View.VISIBLE

                }

                "2", "3", "4" -> {

                    rankView.setTextColor(Color.rgb(62, 168, 74))
                    nameView.setTextColor(Color.rgb(62, 168, 74))
                    itemScore.setTextColor(Color.rgb(62, 168, 74))

                    // This default is always replaced by the inner when, which covers each of "2",
                    // "3" and "4".
                    var imgRank = R.drawable.star_top2

                    when (item.rank) {

                        "2" -> {

                            imgRank = R.drawable.star_top2

                        }

                        "3" -> {

                            imgRank = R.drawable.star_top3

                        }

                        "4" -> {

                            imgRank = R.drawable.star_top4

                        }

                    }

                    imgRankView.setImageResource(imgRank)

                    rankView.visibility = View.GONE
                    imgRankView.visibility = View.VISIBLE

                }

                "5", "6", "7",
                "8", "9", "10" -> {

                    rankView.setTextColor(Color.parseColor("#5AA2F9"))
                    nameView.setTextColor(Color.parseColor("#5AA2F9"))
                    itemScore.setTextColor(Color.parseColor("#5AA2F9"))

                    var imgRank = R.drawable.star_top5

                    when (item.rank) {

                        "5" -> {

                            imgRank = R.drawable.star_top5

                        }

                        "6" -> {

                            imgRank = R.drawable.star_top6

                        }

                        "7" -> {

                            imgRank = R.drawable.star_top7

                        }

                        "8" -> {

                            imgRank = R.drawable.star_top8

                        }

                        "9" -> {

                            imgRank = R.drawable.star_top9

                        }

                        "10" -> {

                            imgRank = R.drawable.star_top10

                        }

                    }

                    imgRankView.setImageResource(imgRank)
                    rankView.visibility = View.GONE
                    imgRankView.visibility = View.VISIBLE

                }

            }

            // - - - Row color depending on the user
            view.setBackgroundColor(Color.rgb(255, 255, 255))

            if (item.userId == Prefs.getUserId(this@LeaderboardActivity)) {

                view.setBackgroundColor(Color.rgb(177, 255, 106))

            }

            return view
        }

    }


    /**
     * Searches scoreList in order for the stored user id and selects the row three places earlier,
     * clamped at 0. For example, the user at index 2 (the header is index 0) gives -1, which
     * becomes 0, and index 50 selects 47. If the user is not on the page, nothing scrolls.
     */
    private fun scrollToMyRank() {

        val myScoreId: Int = Prefs.getUserId(this)

        var i = 0

        val l = scoreList!!.size
        while (i < l) {
            val entry = scoreList!!.get(i)
            if (entry.userId == myScoreId) {

                // Select the row 3 places before the user's entry
                i -= 3

                // We stay at least in 0
                if (i < 0) {

                    i = 0
                }

                listView.setSelection(i)

                break
            }
            i++
        }

    }

    private fun firstPage() {

        try {

            // Clearing the flag stops an earlier "your page" request from scrolling this reload.
            scrollToMyRank = false

            page = 0

            loadScores()

        } catch (e: Exception) {
        }

    }

    private fun nextPage() {

        try {

            scrollToMyRank = false

            // There is no upper bound here. A page past the end comes back empty and loadScores
            // resets page to 0.
            ++page

            loadScores()

        } catch (e: Exception) {
        }

    }

    private fun previousPage() {

        try {

            scrollToMyRank = false

            // At page 0 this does nothing and makes no request.
            if (page > 0) {
                --page

                loadScores()
            }

        } catch (e: Exception) {
        }

    }

    private fun showMyPage() {

        try {

            scrollToMyRank = true

            // Integer division maps a rank to its page of 100: rank 250 gives page 2, whose rows
            // are numbered 201 to 300 (rank 200 stays on page 1). scrollToMyRank is set first so the reload scrolls to the
            // user's row once the list is built.
            page = (myRank - 1) / 100

            // Kotlin integer division truncates toward zero, so even myRank 0 gives page 0 and
            // passes this check.
            if (page >= 0) {

                loadScores()
            }

        } catch (e: Exception) {
        }

    }

    override fun onClick(view: View) {

        when (view.id) {

            R.id.backbutton -> finish()

            R.id.relBack -> finish()

            R.id.btnTopPage -> firstPage()

            R.id.btnNextPage -> nextPage()

            R.id.btnPreviousPage -> previousPage()

            R.id.btnYourPage -> showMyPage()

            // The daily board is started on top of this activity, which stays in the back stack.
            R.id.btnDailyBoard -> startActivity(Intent(this, LeaderboardDailyActivity::class.java))
        }

    }


    /**
     * A form-encoded POST. Volley calls getParams when it builds the body, so the values are read
     * from Prefs and the activity at send time, not at construction time.
     */
    private class ScoresRequest(
        url: String,
        activity: LeaderboardActivity,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {

        private val activity: LeaderboardActivity = activity

        /**
         * The returned map holds only the User-Agent header.
         */
        override fun getHeaders(): MutableMap<String, String> {

            val headers = HashMap<String, String>()

            headers["User-Agent"] = "Mozilla/5.0"

            return headers
        }

        override fun getParams(): MutableMap<String, String> {

            val parameters = HashMap<String, String>()

            // These send the stored user id, total score, pending added score, name, avatar, and
            // the values of three level or progress preferences under the server's own keys.
            parameters["userid"] = Prefs.getUserId(activity).toString()

            parameters["score"] = Prefs.getScore(activity).toString()

            parameters["addscore"] = Prefs.getAddScore(activity).toString()

            parameters["name"] = Prefs.getName(activity)

            parameters["avatar"] = Prefs.getAvatar(activity)

            parameters["abccourse"] = Prefs.getCurrentLevel(activity).toString()

            parameters["vocabcourse"] = Prefs.getLevelTwoProgress(activity).toString()

            parameters["preschool"] = Prefs.getLevelOneProgress(activity).toString()

            // The page is read from the activity field, which the navigation methods set before
            // calling loadScores.
            parameters["page"] = activity.page.toString()


            return parameters
        }
    }

}
