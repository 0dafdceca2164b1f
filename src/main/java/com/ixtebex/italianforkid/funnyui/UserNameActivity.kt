/*
 * Lets the child pick a display name and avatar, and ties the local profile kept in Prefs to a
 * server account through Volley POST requests. onCreate binds the views, fills the name box, score
 * and avatar grid from Prefs, and fetches the passcode when a user id above zero is stored. It
 * also loads a banner ad unless ads were removed. The accept button checks the name and calls
 * submitName, which creates or edits the user. Picking an avatar saves it and, for a known user,
 * sends it through changeAvatar. The sync button posts the shown passcode and, after a
 * confirmation dialog, replaces the local profile with the server copy; submitName and
 * changeAvatar share the isActive/setActive guard and grey the accept button until their reply
 * arrives.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.App
import com.ixtebex.italianforkid.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import org.json.JSONArray
import org.json.JSONException

import app.vocab.FontLoader
import app.vocab.NamedImage
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.adaptiveBannerSize
import app.vocab.isActive
import app.vocab.loadAvatarOptions
import app.vocab.setActive
import app.vocab.showInfoDialog

class UserNameActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays null until loadAd runs, so onDestroy and the catch blocks in loadAd reach it only
     * through safe calls.
     */
    private  var adView: AdView? =null

    private lateinit var txtScore: TextView
    private lateinit var str_username: EditText
    private lateinit var back_button: ImageButton
    private lateinit var accept: Button
    private lateinit var gridView: GridView
    private lateinit var info: TextView
    /**
     * Shows the server passcode followed by the user id. SyncRequest posts this exact text back,
     * and onClick reads its length before syncing.
     */
    private lateinit var txtPasscode: TextView
    private var avatarAdapter: AvatarAdapter? = null

    /**
     * One listener is shared by every avatar image. The position comes from the tag getView writes
     * on each bind, so a recycled image reports the row it shows now.
     */
    private val onAvatarClick = View.OnClickListener { v ->
        val position = v.tag as Int
        selectAvatar(position)
        // Redraws the grid so the selection marker moves to the newly stored avatar.
        avatarAdapter?.notifyDataSetChanged()

        // Gives tap feedback: a 200 ms pulse on the tapped image, repeated twice.
        YoYo.with(Techniques.Pulse)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateInterpolator())
            .delay(0)
            .duration(200)
            .repeat(2)
            .onEnd { /* no-op */ }
            .playOn(v)
    }

    /**
     * Always stores the choice locally, but sends it to the server only when a user id above zero
     * is stored. Without one, the avatar reaches the server later as the avatar parameter of
     * NewUserRequest.
     */
    private fun selectAvatar(position: Int) {
        val item = avatarAdapter!!.getItem(position)!!
        Prefs.setAvatar(this, item.name)
        if (Prefs.getUserId(this) > 0) {
            changeAvatar(item.name)
        }
    }

    /**
     * Worked example: a reply of [{"passcode":"abcd"}] with stored user id 12 shows "abcd12". A
     * failed request or bad JSON leaves the box as onCreate cleared it.
     */
    private fun fetchPasscode() {
        try {
            val req = PasscodeRequest(
                "https://api.example/i4k/get_passcode.php",
                this,
                Response.Listener { result ->
                    try {
                        val arr = JSONArray(result)
                        val passcode = arr.getJSONObject(0).getString("passcode")
                        txtPasscode.text = passcode + Prefs.getUserId(this)
                    } catch (e: JSONException) { }
                },
                ignoreErrorListener
            )
            App.getInstance()!!.addToRequestQueue(req, "get_passcode")
        } catch (e: Exception) { }
    }

    /**
     * Passcode lookup errors are dropped, so the passcode box simply stays empty.
     */
    private val ignoreErrorListener = Response.ErrorListener { _ -> }

    /**
     * Used by submitName: shows Volley's error message in the error colour, clears the busy flag
     * and turns the accept button back to blue.
     */
    private val submitErrorListener = Response.ErrorListener { error ->
        info.setTextColor(Color.rgb(195, 21, 28))
        info.text = error.message
        setActive(false)
        accept.setBackgroundResource(R.drawable.button_bgr_blue)
    }

    /**
     * Used by changeAvatar: shows a fixed connection message instead of Volley's text, then does
     * the same reset as submitErrorListener.
     */
    private val connectionErrorListener = Response.ErrorListener { _ ->
        info.setTextColor(Color.rgb(195, 21, 28))
        info.text = "Error. Please check your internet connection."
        setActive(false)
        accept.setBackgroundResource(R.drawable.button_bgr_blue)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_username)

        txtScore = findViewById(R.id.score)
        info = findViewById(R.id.info)
        str_username = findViewById(R.id.username)
        accept = findViewById(R.id.accept)
        back_button = findViewById(R.id.backbutton)
        gridView = findViewById(R.id.gridView)
        txtPasscode = findViewById(R.id.passcode)
        // Starts empty, so until fetchPasscode or submitName fills it, its length is 0 and the
        // sync button shows "Incorrect Passcode".
        txtPasscode.text = ""

        val formTitle = findViewById<TextView>(R.id.form_title)
        formTitle.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        accept.setOnClickListener(this)
        back_button.setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnSync).setOnClickListener(this)

        // Touching the card hides the soft keyboard. Returning false leaves the touch unconsumed,
        // so normal handling still goes on.
        findViewById<CardView>(R.id.relTopics).setOnTouchListener { view, _ ->
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) { }
            false
        }

        // Same keyboard hiding for the grid; false keeps avatar taps reaching the click listeners.
        gridView.setOnTouchListener { view, _ ->
            try {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) { }
            false
        }

        str_username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Any edit replaces the status, even "Done." or an earlier success, with the length
            // hint in the error colour. The real length check happens only on accept.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                info.setTextColor(Color.rgb(195, 21, 28))
                info.text = "Length between 3 and 20."
            }
            override fun afterTextChanged(s: Editable) {}
        })

        txtScore.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", this))
        // Stored names shorter than 3 characters are not pre-filled, since accept would reject
        // them anyway.
        if (Prefs.getName(this).length >= 3) {
            str_username.setText(Prefs.getName(this))
        }

        refreshScore()

        avatarAdapter = AvatarAdapter(this, R.layout.row_grid_avatar, loadAvatarOptions())
        gridView.adapter = avatarAdapter
        // Handles taps on a grid cell outside its image. Taps on the image itself go to
        // onAvatarClick, and both take the same selectAvatar path.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            selectAvatar(position)
            avatarAdapter?.notifyDataSetChanged()
        }

        if (Prefs.getUserId(this) > 0) {
            fetchPasscode()
        }

        if (Prefs.getAdsRemoved(this) == 0 ){
            loadAd()
        }
    }

    private fun loadAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            // Built in code so the ad unit id and the adaptive size for this screen are set here
            // before loading.
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            // Shows the banner once an ad arrives and removes it from the layout if loading fails.
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, which AdView requires.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        }catch (error: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Returns at once while a request is pending. A second pick during that time is still saved
     * locally by selectAvatar, but it is not sent.
     */
    private fun changeAvatar(avatar: String) {
        try {
            if (isActive()) {
                return
            }
            setActive(true)
            accept.setBackgroundResource(R.drawable.button_bgr_gray)
            val req = AvatarRequest(
                "https://api.example/i4k/editavatar.php",
                this,
                avatar,
                Response.Listener { result ->
                    try {
                        val arr = JSONArray(result)
                        val obj = arr.getJSONObject(0)
                        // Stores an id from the reply only when none is kept yet.
                        if (Prefs.getUserId(this) == 0) {
                            Prefs.setUserId(this, obj.getInt("userid"))
                        }
                        info.setText("Done.")
                        info.setTextColor(Color.rgb(65, 174, 101))
                        setActive(false)
                    } catch (e: JSONException) {
                        info.setTextColor(Color.rgb(195, 21, 28))
                        info.text = "Error. Please check your internet connection."
                        setActive(false)
                    } finally {
                        accept.setBackgroundResource(R.drawable.button_bgr_blue)
                        setActive(false)
                    }
                },
                connectionErrorListener
            )
            App.getInstance()!!.addToRequestQueue(req, "change_avatar")
        } catch (e: Exception) {
            setActive(false)
        }
    }

    /**
     * Inner, so rows can use onAvatarClick and read the stored avatar through the activity.
     */
    inner class AvatarAdapter(
        context: Context,
        private val layoutResource: Int,
        private val data: ArrayList<NamedImage?>
    ) : ArrayAdapter<NamedImage?>(context, layoutResource, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder

            // New row: inflate once, look up both images once, attach the shared click listener
            // once, and keep them in a ViewHolder.
            if (view == null) {
                val inflater = (context as Activity).layoutInflater
                view = inflater.inflate(layoutResource, parent, false)
                holder = ViewHolder()
                holder.avatarView = view.findViewById(R.id.image)
                holder.avatarView!!.maxHeight = 100
                holder.avatarView!!.maxWidth = 100
                holder.selectedView = view.findViewById(R.id.userSelected)
                holder.avatarView!!.setOnClickListener(onAvatarClick)
                // The row's tag holds the ViewHolder while the image's tag holds the position.
                // They are separate views, so the two tags never clash.
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val item = data[position]
            // Rewritten on every bind, because a recycled row may now show a different position.
            holder.avatarView!!.tag = position
            val request = RequestManagers.getManagerFromFragment(this@UserNameActivity)
                .load(Uri.parse("file:///android_asset/images/avatars/" + item!!.imageName + ".png"))
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .override(180, 180)
                )
            request.into(holder.avatarView!!)
            // Hides the marker first, since a recycled row may still show the mark from the avatar
            // it held before.
            if (holder.selectedView != null) {
                holder.selectedView!!.visibility = View.INVISIBLE
            }

            // Shows the marker only on rows whose name matches the stored avatar, ignoring case.
            if (item.name.equals(Prefs.getAvatar(this@UserNameActivity), ignoreCase = true) && holder.selectedView != null) {
                holder.selectedView!!.visibility = View.VISIBLE
            }
            return view!!
        }
    }

    /**
     * selectedView may be missing from the row layout, which is why getView null-checks it.
     */
    class ViewHolder {
        var avatarView: ImageView? = null
        var selectedView: ImageView? = null
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.accept -> {
                // trim drops characters up to ' ' from both ends. For example, "  Al " becomes
                // "Al" (length 2, rejected), "Ann" is sent, and 21 characters are rejected.
                val trimmed = str_username.text.toString().trim { it <= ' ' }
                if (trimmed.length < 3 || trimmed.length > 20) {
                    info.setTextColor(Color.rgb(195, 21, 28))
                    info.text = "Length of name must be between 3 and 20."
                } else {
                    submitName()
                }
            }
            R.id.backbutton, R.id.relBack -> finish()
            R.id.btnSync -> {
                // Checks only the length; "abcd12" (6 characters) is sent, and the server decides
                // whether it matches.
                if (txtPasscode.text.length < 6) {
                    showInfoDialog(this, "Incorrect Passcode", 120)
                } else {
                    syncUser()
                }
            }
        }
    }

    private fun syncUser() {
        try {
            // Disabled and greyed so repeated taps cannot queue several sync requests.
            findViewById<Button>(R.id.btnSync).isEnabled = false
            findViewById<Button>(R.id.btnSync).setBackgroundResource(R.drawable.button_bgr_gray)
            val req = SyncRequest(
                "https://api.example/i4k/sync_user.php",
                this,
                Response.Listener { result ->
                    try {
                        val arr = JSONArray(result)
                        // An empty reply array means no match, so the same "Incorrect Passcode"
                        // dialog is shown.
                        if (arr.length() > 0) {
                            val obj = arr.getJSONObject(0)
                            // A user id of zero or less re-enables the button and stops. The
                            // finally block still turns the button blue again.
                            if (obj.getInt("userid") <= 0) {
                                findViewById<Button>(R.id.btnSync).isEnabled = true
                                return@Listener
                            }
                            // The local profile changes only on "Yes"; "No" or cancelling leaves
                            // Prefs untouched.
                            val builder = AlertDialog.Builder(this)
                            builder.setMessage("Do you want to sync this user?")
                                .setCancelable(true)
                                .setPositiveButton("Yes") { _, _ ->
                                    Prefs.setUserId(this, obj.getInt("userid"))
                                    Prefs.setName(this, obj.getString("name"))
                                    Prefs.setScore(this, obj.getInt("score"))
                                    Prefs.setAvatar(this, obj.getString("avatar"))
                                    Prefs.setCurrentLevel(this, obj.getInt("abccourse"))
                                    Prefs.setLevelOneProgress(this, obj.getInt("preschool"))
                                    Prefs.setLevelTwoProgress(this, obj.getInt("vcourse"))
                                    // Setting the name triggers the TextWatcher, so the status
                                    // line switches to the length hint.
                                    str_username.setText(obj.getString("name"))
                                    refreshScore()
                                }
                                .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
                            builder.create().show()
                        } else {
                            showInfoDialog(this, "Incorrect Passcode", 120)
                        }
                        // Re-enabled right after the dialog appears, before the user answers it.
                        findViewById<Button>(R.id.btnSync).isEnabled = true
                    } catch (e: JSONException) {
                        findViewById<Button>(R.id.btnSync).isEnabled = true
                    } finally {
                        findViewById<Button>(R.id.btnSync).setBackgroundResource(R.drawable.button_bgr_blue)
                    }
                },
                Response.ErrorListener { _ ->
                    findViewById<Button>(R.id.btnSync).isEnabled = true
                }
            )
            App.getInstance()!!.addToRequestQueue(req, "sync_user")
        } catch (e: Exception) {
            findViewById<Button>(R.id.btnSync).isEnabled = true
            findViewById<Button>(R.id.btnSync).setBackgroundResource(R.drawable.button_bgr_blue)
        }
    }

    private fun refreshScore() {
        txtScore.text = Prefs.getScore(this).toString()
    }

    /**
     * Guarded by the same busy flag as changeAvatar, so only one of the two requests runs at a
     * time.
     */
    private fun submitName() {
        try {
            if (isActive()) {
                return
            }
            setActive(true)
            accept.setBackgroundResource(R.drawable.button_bgr_gray)
            // Endpoint depends on the stored id: 0 goes to new_user_v4.php and 12 goes to
            // edituser.php.
            var url = "https://api.example/i4k/new_user_v4.php"
            if (Prefs.getUserId(this) > 0) {
                url = "https://api.example/i4k/edituser.php"
            }
            val req = NewUserRequest(
                url,
                this,
                Response.Listener { result ->
                    try {
                        val arr = JSONArray(result)
                        val obj = arr.getJSONObject(0)
                        // Only the first successful create stores the returned id and shows its
                        // passcode with that id appended.
                        if (Prefs.getUserId(this) == 0) {
                            Prefs.setUserId(this, obj.getInt("userid"))
                            // The new user was created with the whole score, so no point is still waiting to be sent.
                            Prefs.setAddScore(this, 0)
                            txtPasscode.text = obj.getString("passcode") + Prefs.getUserId(this)
                        }
                        // Trim characters up to ' ' from both ends of the entered name
                        val input = str_username.text.toString()
                        // Worked trace for "  Ann ": start moves from 0 to 2, leading turns true,
                        // and end moves from 5 to 4, then stops at 'n', giving "Ann". An all-space
                        // or empty input ends with start past end and stores "".
                        var start = 0
                        var end = input.length - 1
                        var leading = false
                        while (start <= end) {
                            val c = if (!leading) input[start] else input[end]
                            val whitespace = c <= ' '
                            if (!leading) {
                                if (!whitespace) leading = true else start++
                            } else {
                                if (!whitespace) break else end--
                            }
                        }
                        // The name is read from the box when the reply arrives, so any edit made
                        // while the request was pending is what gets stored.
                        Prefs.setName(this, input.subSequence(start, end + 1).toString())
                        info.setText("Successfully. You can change your name.")
                        info.setTextColor(Color.rgb(65, 174, 101))
                        setActive(false)
                    } catch (e: JSONException) {
                        info.setTextColor(Color.rgb(195, 21, 28))
                        info.text = "Error. Please check your internet connection."
                        setActive(false)
                    } finally {
                        accept.setBackgroundResource(R.drawable.button_bgr_blue)
                        setActive(false)
                    }
                },
                submitErrorListener
            )
            App.getInstance()!!.addToRequestQueue(req, "new_user")
        } catch (e: Exception) {
            setActive(false)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the banner before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * POSTs the stored user id; the reply carries the passcode.
     */
    class PasscodeRequest(url: String, private val activity: UserNameActivity, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.POST, url, listener, errorListener) {
        /**
         * Volley calls getParams when it builds the form body, so the user id is read from Prefs
         * at send time.
         */
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["userid"] = Prefs.getUserId(activity).toString()
            return params
        }
    }

    /**
     * POSTs the stored user id and the chosen avatar ("avatar N").
     */
    class AvatarRequest(url: String, private val activity: UserNameActivity, private val avatar: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["userid"] = Prefs.getUserId(activity).toString()
            params["avatar"] = avatar
            return params
        }
    }

    /**
     * POSTs the stored user id and the passcode shown in the passcode box.
     */
    class SyncRequest(url: String, private val activity: UserNameActivity, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["userid"] = Prefs.getUserId(activity).toString()
            // This is the displayed text, so it includes the user id suffix added by fetchPasscode
            // or submitName.
            params["passcode"] = activity.txtPasscode.text.toString()
            return params
        }
    }

    /**
     * POSTs the user: the stored id, the trimmed name from the name box, score, avatar and course
     * progress. The same body serves new_user_v4.php and edituser.php.
     */
    class NewUserRequest(url: String, private val activity: UserNameActivity, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["userid"] = Prefs.getUserId(activity).toString()
            // Trimmed with the same rule as the length check in onClick, so the name sent is the
            // one that passed it.
            params["name"] = activity.str_username.text.toString().trim { it <= ' ' }
            params["score"] = Prefs.getScore(activity).toString()
            params["avatar"] = Prefs.getAvatar(activity)
            params["abccourse"] = Prefs.getCurrentLevel(activity).toString()
            params["vocabcourse"] = Prefs.getLevelTwoProgress(activity).toString()
            params["preschool"] = Prefs.getLevelOneProgress(activity).toString()
            return params
        }
    }
}
