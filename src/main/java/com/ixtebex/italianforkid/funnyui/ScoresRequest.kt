/*
 * Builds the POST request that fetches one leaderboard page and also submits the user's pending
 * score. Through StringRequest, the raw reply text reaches the activity's listeners, which parse
 * it as JSON.
 */
package com.ixtebex.italianforkid.funnyui

import app.vocab.Prefs
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class ScoresRequest internal constructor(url: String?, private val activity: LeaderboardDailyActivity, listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?) :
    StringRequest(Request.Method.POST, url, listener, errorListener) {
    /**
     * Replaces the default headers with a single fixed User-Agent value.
     */
    override fun getHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["User-Agent"] = "Mozilla/5.0"
        return headers
    }

    /**
     * Read when the body is built, so each request carries the current id, name, avatar, page and
     * pending score.
     */
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["userid"] = Prefs.getUserId(activity).toString()
        params["addscore"] = Prefs.getAddScore(activity).toString()
        params["name"] = Prefs.getName(activity)
        params["avatar"] = Prefs.getAvatar(activity)
        params["page"] = activity.page.toString()
        return params
    }
}
