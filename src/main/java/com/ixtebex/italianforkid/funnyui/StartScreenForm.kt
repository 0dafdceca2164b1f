/*
 * Runs the app's home screen and keeps it in step with stored user data. onCreate prepares local
 * storage: it copies the bundled database if absent, creates two external folders and moves values
 * from a legacy instance.txt into Prefs. It then opens the database, starts the billing
 * connection, saves intro extras, binds and wires the views, and sends a version check. onResume
 * reads name, avatar, score, gift count and language from Prefs again and re-queries purchases, so
 * changes made on other screens show on return. onClick turns a view id into an Intent, started
 * once at its end, or opens the language dialog or share chooser instead.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.language.LanguageDialog
import app.vocab.FontLoader
import app.vocab.LearningDatabase
import app.vocab.Prefs
import app.vocab.RequestManagers
import app.vocab.currentAvatarKey
import app.vocab.getDatabase
import app.vocab.initDatabase
import app.vocab.loadResourceImageButton
import app.vocab.playAudioFrom
import app.vocab.readFileLines
import app.vocab.setNewSignFlag
import app.vocab.showUpgradeDialog

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.volley.Response
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.italianforkid.App
import com.ixtebex.italianforkid.FunController
import com.ixtebex.italianforkid.R

import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.json.JSONArray
import org.json.JSONException

/**
 * Serves as the click listener for each view wired in onCreate and as the purchase listener for
 * billing. billingClient is assigned in setupBilling during onCreate, before any onResume calls
 * queryPurchases.
 */
class StartScreenForm : AppCompatActivity(), View.OnClickListener, PurchasesUpdatedListener {
    private lateinit var welcomeText: TextView
    private lateinit var scoreText: TextView
    private lateinit var startButton: Button
    private lateinit var moreButton: Button
    private lateinit var bookmarksButton: ImageButton
    private lateinit var avatarButton: ImageButton
    private lateinit var abcCourseButton: ImageButton
    private lateinit var vocabCourseButton: ImageButton
    private lateinit var preschoolButton: ImageButton
    private lateinit var sentencesButton: Button

    private lateinit var giftButton: ImageButton
    private lateinit var giftsText: TextView

    /**
     * Replaced by a new MediaPlayer on each course button tap and handed to playAudioFrom with a
     * clip name and folder.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Language code read from Prefs in updateLanguageLabel; it picks the label's text and
     * background.
     */
    private lateinit var userLanguage: String

    /**
     * lateinit; assigned in setupBilling and used by queryPurchases and its acknowledgement call.
     */
    private lateinit var billingClient: BillingClient

    companion object {
        /**
         * True only between onStart and onStop. The version-check reply reads it so the upgrade
         * dialog appears only on a started screen. Living in the companion, it is shared by every
         * instance of this activity.
         */
        private var isStarted = false
    }

    /**
     * Fills avatar, welcome name and score from Prefs. Any exception leaves the views as they
     * were, because the whole body sits in one try.
     */
    private fun refreshUserInfo() {
        try {
            val avatar = Prefs.getAvatar(this)
            val userName = Prefs.getName(this)
            val score = Prefs.getScore(this)

            // An avatar of "." or empty counts as none, so the bundled default image is drawn
            // round-cropped at 150×150. Otherwise the asset PNG named by currentAvatarKey is drawn
            // at 180×180.
            if (avatar.equals(".", ignoreCase = true) || avatar.equals("", ignoreCase = true)) {
                val manager = RequestManagers.getManagerFromFragment(this)
                val requestBuilder = manager.load(R.drawable.unnamed_user).apply(RequestOptions.circleCropTransform().override(150, 150))

                requestBuilder.into(avatarButton)
            } else {
                var avatarLink = "file:///android_asset/images/avatars/"
                avatarLink += currentAvatarKey(this)
                avatarLink += ".png"

                val manager = RequestManagers.getManagerFromFragment(this)
                val requestBuilder = manager.load(avatarLink).apply(RequestOptions.circleCropTransform().override(180, 180))

                requestBuilder.into(avatarButton)
            }

            // A stored name of "." counts as unset, and the fixed greeting is shown instead.
            if (!userName.equals(".", ignoreCase = true)) {
                welcomeText.text = userName
            } else {
                welcomeText.text = "Ciao!"
            }

            scoreText.text = score.toString()
        } catch (exc: Exception) {
        }
    }

    /**
     * Reads instance.txt as key=value lines and copies each recognised key into Prefs. Lines with
     * no known key are ignored, and the first matching branch wins because matching uses contains.
     * A null result from readFileLines throws at data!!, and onCreate's try absorbs it.
     */
    private fun migrateLegacyInstance() {
        val data = readFileLines(this, "instance.txt")

        for (line in data!!) {
            // "score=42" splits into ["score", "42"], so parts[1] is the value. Trailing empty
            // pieces are dropped, so "user_name=" leaves only one element, and parts[1] throws. A
            // non-numeric value throws in toInt. Either exception stops the loop, and the lines
            // after it are not migrated.
            val parts = line.split(Regex("\\=")).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (line.contains("user_id=")) {
                Prefs.setUserId(this, parts[1].toInt())
            } else if (line.contains("user_name=")) {
                Prefs.setName(this, parts[1])
            } else if (line.contains("user_avatar=")) {
                Prefs.setAvatar(this, parts[1])
            } else if (line.contains("score=")) {
                Prefs.setScore(this, parts[1].toInt())
            } else if (line.contains("abc_course=")) {
                Prefs.setCurrentLevel(this, parts[1].toInt())
            } else if (line.contains("gifts=")) {
                Prefs.setGifts(this, parts[1].toInt())
            } else if (line.contains("vocab_course=")) {
                Prefs.setLevelTwoProgress(this, parts[1].toInt())
            } else if (line.contains("vocab_course_scene=")) {
                Prefs.setVocabCourseScene(this, parts[1].toInt())
            } else if (line.contains("expression_course=")) {
                Prefs.setCurrentLesson(this, parts[1].toInt())
            }
        }
    }

    /**
     * Builds the client with this activity as its purchase listener, then connects asynchronously.
     * Only a setup that reports OK runs the first queryPurchases.
     */
    private fun setupBilling() {
        this.billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()

        this.billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                }
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

        } else {
            val responseCode = billingResult.responseCode
        }
    }

    /**
     * Offers a plain-text share through the system chooser. If no activity can handle it,
     * ActivityNotFoundException is dropped and nothing happens.
     */
    private fun shareApp() {
        val i = Intent(Intent.ACTION_SEND)
        i.action = Intent.ACTION_SEND
        i.putExtra(Intent.EXTRA_SUBJECT, "Try this amazing app")
        i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.italianforkid")
        i.type = "text/plain"

        try {
            startActivity(Intent.createChooser(i, "Share this app"))
        } catch (ex: ActivityNotFoundException) {
        }
    }

    /**
     * Sets the language label's text and background from the code stored in Prefs. It runs from
     * onCreate, from onResume and after the language dialog closes.
     */
    private fun updateLanguageLabel() {
        userLanguage = Prefs.getLanguage(this)

        // Codes are matched exactly and case-sensitively. A code not listed leaves the label's
        // previous text and background in place.
        when(userLanguage) {
            "ar" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_arabic)
                findViewById<TextView>(R.id.txtLanguage).text = "Arabic"
            }
            "tr" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_german)
                findViewById<TextView>(R.id.txtLanguage).text = "Turkish"
            }
            "hu" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_french)
                findViewById<TextView>(R.id.txtLanguage).text = "Hungarian"
            }
            "bn" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_french)
                findViewById<TextView>(R.id.txtLanguage).text = "Bengali"
            }
            "cs" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Czech"
            }
            "da" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Danish"
            }
            "id" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_indonesia)
                findViewById<TextView>(R.id.txtLanguage).text = "Indonesian"
            }
            "fi" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Finnish"
            }
            "gr" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Greek"
            }
            "ko" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_korean)
                findViewById<TextView>(R.id.txtLanguage).text = "Korean"
            }
            "nb" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Norwegian"
            }
            "he" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_french)
                findViewById<TextView>(R.id.txtLanguage).text = "Hebrew"
            }
            "vi" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Vietnamese"
            }
            "nl" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_korean)
                findViewById<TextView>(R.id.txtLanguage).text = "Dutch"
            }
            "po" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_portuguese)
                findViewById<TextView>(R.id.txtLanguage).text = "Polish"
            }
            "sv" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_french)
                findViewById<TextView>(R.id.txtLanguage).text = "Swedish"
            }
            "ms" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_spanish)
                findViewById<TextView>(R.id.txtLanguage).text = "Malay"
            }
            "pt" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_portuguese)
                findViewById<TextView>(R.id.txtLanguage).text = "Portuguese"
            }
            "ru" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_russian)
                findViewById<TextView>(R.id.txtLanguage).text = "Russian"
            }
            "es" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_spanish)
                findViewById<TextView>(R.id.txtLanguage).text = "Spanish"
            }
            "hi" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_arabic)
                findViewById<TextView>(R.id.txtLanguage).text = "Hindi"
            }
            "de" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_german)
                findViewById<TextView>(R.id.txtLanguage).text = "German"
            }
            "ro" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_indonesia)
                findViewById<TextView>(R.id.txtLanguage).text = "Romanian"
            }
            "th" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_french)
                findViewById<TextView>(R.id.txtLanguage).text = "Thai"
            }
            "it" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_arabic)
                findViewById<TextView>(R.id.txtLanguage).text = "Italian"
            }
            "fr" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_french)
                findViewById<TextView>(R.id.txtLanguage).text = "French"
            }
            "uk" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_french)
                findViewById<TextView>(R.id.txtLanguage).text = "Ukrainian"
            }
            "cns" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Chinese (Si)"
            }
            "cnt" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_vietnamese)
                findViewById<TextView>(R.id.txtLanguage).text = "Chinese (Tr)"
            }
            "en" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_english)
                findViewById<TextView>(R.id.txtLanguage).text = "English"
            }
            "ja" -> {
                findViewById<TextView>(R.id.txtLanguage).setBackgroundResource(R.drawable.language_japanese)
                findViewById<TextView>(R.id.txtLanguage).text = "Japanese"
            }
        }

        onLanguageLabelRefreshed()
    }

    /**
     * The dismiss listener refreshes the label whenever the dialog closes, whether or not a
     * language was picked. The label then shows whatever Prefs holds at that moment.
     */
    private fun showLanguageDialog() {
        val dialog = LanguageDialog(this)
        dialog.setOnDismissListener {
            updateLanguageLabel()
        }

        dialog.show()
    }

    /**
     * Streams an asset into a file. use closes both streams even when copying throws, and an
     * IOException propagates to the caller.
     */
    @Throws(IOException::class)
    private fun copyAssetToFile(context: Context, sourceFile: String, destPath: String) {
        context.assets.open(sourceFile).use { `is` ->
            FileOutputStream(destPath).use { fos ->
                copyStream(`is`, fos)
                fos.flush()
            }
        }
    }

    /**
     * Copies in 5120-byte chunks and writes only the bytes actually read; for example, a
     * 12000-byte asset goes out as 5120, 5120 and 1760. The loop ends when read reports end of
     * stream.
     */
    @Throws(IOException::class)
    private fun copyStream(`is`: InputStream, os: OutputStream) {
        val buffer = ByteArray(5 * 1024)
        while (true) {
            val count = `is`.read(buffer)
            if (count > 0) {
                os.write(buffer, 0, count)
            } else {
                break
            }
        }
    }

    /**
     * Pulses the view after the given delay, each cycle lasting 500 ms, with a repeat count of 4.
     * AnimationLoopListener restarts the animator whenever it ends, so the pulse continues until
     * the animation is cancelled. Errors from YoYo are swallowed.
     */
    private fun pulseView(view: View, delay: Long) {
        try {
            val animation = YoYo
                    .with(Techniques.Pulse)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(delay)
                    .duration(500)
                    .repeat(4)
                    .withListener(AnimationLoopListener())

            animation.playOn(view)
        } catch (exc: Exception) {
        }
    }

    /**
     * Drops the avatar in from above once, over one second. There is no loop listener, so it plays
     * a single time per onResume.
     */
    private fun playAvatarBounce() {
        try {
            val animation = YoYo
                    .with(Techniques.BounceInDown)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)

            animation.playOn(avatarButton)
        } catch (exc: Exception) {
        }
    }

    private fun onLanguageLabelRefreshed() {
    }

    /**
     * Posts a version request through the App queue under the tag "check_app_version". The reply
     * is parsed as a JSON array, and the "ver" field of its first object is compared with the
     * installed versionName. Each failure ends silently: a missing App instance, a network error,
     * malformed JSON or a missing package entry.
     */
    private fun checkAppVersion() {
        try {
            val app = App.getInstance()!!
            val versionRequest = VersionCheckRequest(Response.Listener<String> {
                response ->

                try {
                    val json = JSONArray(response)
                    // If the package lookup fails, return@Listener leaves the callback before any
                    // comparison, so no dialog appears.
                    val versionName = try {
                        packageManager.getPackageInfo(packageName, 0).versionName
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        return@Listener
                    }
                    val obj = json.getJSONObject(0)

                    // We have new app
                    if (!versionName.equals(obj.getString("ver"), ignoreCase = true) && isStarted) {
                        val dialog = showUpgradeDialog(this)
                        // showUpgradeDialog returns the dialog it shows; here its YES button is
                        // wired to open the store page.
                        val btn = dialog.findViewById<View>(R.id.btnYES) as Button
                        btn.setOnClickListener {
                            openPlayStore()
                        }
                    }
                }
                catch (e: JSONException) {
                }
            }, Response.ErrorListener { _ ->  })

            app.addToRequestQueue(versionRequest, "check_app_version")
        } catch (exc: Exception) {
        }
    }

    /**
     * Shows the gift button only when the stored count is above zero. The number badge appears
     * only from two upward: 1 shows the button alone, 3 shows the button with "3", and 0 or less
     * hides both. The pulse is started whatever the count, even on a hidden button.
     */
    private fun updateGiftBadge() {
        val gifts = Prefs.getGifts(this)

        if (gifts > 0) {
            this.giftButton.visibility = View.VISIBLE

            if (gifts == 1) {
                this.giftsText.visibility = View.INVISIBLE
            } else {
                this.giftsText.visibility = View.VISIBLE
            }

            this.giftsText.text = gifts.toString()
        } else {
            this.giftButton.visibility = View.INVISIBLE
            this.giftsText.visibility = View.INVISIBLE
        }

        pulseView(this.giftButton, 3000)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_startscreen_3)

        // statusBarColor exists only from API 21 on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor("#D5784D")
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.navigationBarColor = Color.WHITE
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = Color.WHITE
            }
        } catch (e: Exception) {
        }

        // Copies only when the file is absent, so an existing database file is never overwritten.
        // This runs before initDatabase below.
        copyAssetIfMissing(this, LearningDatabase.databaseName)

        // Create the fables folder, if missing
        val fablesFolder = File(getExternalFilesDir(null), "fables")

        if (!fablesFolder.exists()) {
            fablesFolder.mkdirs()
        }

        // The same check and creation, for the speaking_rec folder in the app's external files
        // directory.
        val speakingRecFolder = File(getExternalFilesDir(null), "speaking_rec")

        if (!speakingRecFolder.exists()) {
            speakingRecFolder.mkdirs()
        }

        // If key "user_instance_data_user_id" is not defined, check if instance.txt exists. If it exists,
        // migrate its values and delete it
        try {
            var prefs = this.getSharedPreferences("user_instance_data", Context.MODE_PRIVATE)

            if (!prefs.contains("user_instance_data_user_id")) {
                val oldInstance = File(filesDir.path + File.separator + "instance.txt")

                if (oldInstance.exists()) {
                    // If migration throws, delete is skipped and the legacy file is read again on
                    // the next launch.
                    this.migrateLegacyInstance()
                    oldInstance.delete()
                }
            }
        } catch (e: Exception) {

        }

        // initDatabase runs before the getDatabase calls. The ?. calls skip table creation when
        // getDatabase yields null.
        initDatabase(this)

        getDatabase()?.createStickersTable()
        getDatabase()?.createStickersV2Table()

        // Setup billing
        this.setupBilling()

        // Passed parameters
        if (intent.hasExtra("langid_intro")) {
            // Extras from the intro screen are saved before refreshUserInfo and
            // updateLanguageLabel run below, so the first render already shows them. The !! throws
            // if the extra exists but holds no string.
            val userLangID = intent.getStringExtra("langid_intro")!!
            Prefs.setLanguage(this, userLangID)
        }

        if (intent.hasExtra("avatar_intro")) {
            val userAvatar = intent.getStringExtra("avatar_intro")!!
            Prefs.setAvatar(this, userAvatar)
        }

        // Views must be bound here before refreshUserInfo, updateLanguageLabel and onResume touch
        // these lateinit fields.
        welcomeText = findViewById(R.id.textWelcome)
        welcomeText.typeface = FontLoader.load("fonts/FredokaOne-Regular.ttf", this)

        avatarButton = findViewById(R.id.btnAvatar)
        avatarButton.setOnClickListener(this)

        startButton = findViewById(R.id.btnVocabList)
        startButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        startButton.setOnClickListener(this)

        moreButton = findViewById(R.id.btnVocabListMore)
        moreButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        moreButton.setOnClickListener(this)

        abcCourseButton = findViewById(R.id.btnABCCourse)
        abcCourseButton.setOnClickListener(this)

        sentencesButton = findViewById(R.id.btnSentences)
        sentencesButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        sentencesButton.setOnClickListener(this)

        vocabCourseButton = findViewById(R.id.btnVocabCourse)
        vocabCourseButton.setOnClickListener(this)

        preschoolButton = findViewById(R.id.btnPreschool)
        preschoolButton.setOnClickListener(this)

        findViewById<View>(R.id.btnExpressionCourse).setOnClickListener(this)

        bookmarksButton = findViewById(R.id.btnBookmarks)
        bookmarksButton.setOnClickListener(this)

        scoreText = findViewById(R.id.textScore)
        scoreText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        welcomeText.setOnClickListener(this)

        giftButton = findViewById(R.id.btnGift)
        giftButton.setOnClickListener(this)
        loadResourceImageButton(this, giftButton, R.drawable.giftbox, 100, 100)

        findViewById<ImageButton>(R.id.btnUnlimitedMatch).setOnClickListener(this)

        loadResourceImageButton(this, findViewById<ImageButton>(R.id.btnStickers), R.drawable.stickers, 100, 100)

        giftsText = findViewById(R.id.textGifts)
        giftsText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        findViewById<TextView>(R.id.txtVocabList1).typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(R.id.txtVocabList2).typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)
        findViewById<TextView>(R.id.signinText).typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)
        findViewById<TextView>(R.id.boardText).typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)
        findViewById<TextView>(R.id.gameText).typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)
        findViewById<TextView>(R.id.allwordsText).typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)

        // Each tile registers its container, icon and caption, so a tap anywhere on it reaches the
        // same onClick branch.
        findViewById<View>(R.id.relSignin).setOnClickListener(this)
        findViewById<View>(R.id.signin).setOnClickListener(this)
        findViewById<View>(R.id.signinText).setOnClickListener(this)

        findViewById<View>(R.id.relBoard).setOnClickListener(this)
        findViewById<View>(R.id.board).setOnClickListener(this)
        findViewById<View>(R.id.boardText).setOnClickListener(this)

        findViewById<View>(R.id.relGame).setOnClickListener(this)
        findViewById<View>(R.id.game).setOnClickListener(this)
        findViewById<View>(R.id.gameText).setOnClickListener(this)

        findViewById<View>(R.id.relAllWords).setOnClickListener(this)
        findViewById<View>(R.id.allwords).setOnClickListener(this)
        findViewById<View>(R.id.allwordsText).setOnClickListener(this)

        findViewById<View>(R.id.btnRemoveAds).setOnClickListener(this)
        findViewById<View>(R.id.btnStickers).setOnClickListener(this)

        findViewById<ImageButton>(R.id.btnShare).setOnClickListener(this)

        // Both run after the views are bound; onResume repeats them right after onCreate.
        this.refreshUserInfo()
        this.updateLanguageLabel()

        findViewById<TextView>(R.id.txtLanguage).typeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)
        findViewById<TextView>(R.id.txtLanguage).setOnClickListener(this)

        // Auto check for new updates
        this.checkAppVersion()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        try {
            // Re-enables the two buttons onClick disables to block a double tap while the next
            // screen opens.
            this.startButton.isEnabled = true
            this.bookmarksButton.isEnabled = true

            // These refresh what other screens may have changed. They share one try, so the first
            // failing step skips the rest, including the purchase query.
            this.refreshUserInfo()
            this.playAvatarBounce()
            this.updateGiftBadge()
            this.updateLanguageLabel()

            this.queryPurchases()
        } catch (ex: Exception) {

        }
    }

    override fun onStart() {
        super.onStart()
        // Set here and cleared in onStop, so the version reply can tell whether the screen is
        // still visible.
        isStarted = true
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
    }

    /**
     * Each branch either sets gotoForm or acts directly. A single startActivity at the end
     * launches the target, and an id with no branch does nothing.
     */
    override fun onClick(view: View) {
        var gotoForm: Intent? = null

        when (view.id) {
            // Go to character/alphabet course
            R.id.btnABCCourse -> {
                // Each tap creates a new MediaPlayer for the course's click sound, replacing the
                // previous reference.
                mediaPlayer = MediaPlayer()
                playAudioFrom(this, "abc_course", "sys_audios", mediaPlayer)

                gotoForm = Intent(this, ABCMapForm::class.java);
            }

            R.id.btnExpressionCourse -> {
                mediaPlayer = MediaPlayer()
                playAudioFrom(this, "expressions", "sys_audios", mediaPlayer)

                gotoForm = Intent(this, ExpressionMapForm::class.java);
            }


            R.id.btnVocabCourse -> {
                mediaPlayer = MediaPlayer()
                playAudioFrom(this, "vocab_course", "sys_audios", mediaPlayer)

                // getPackageInfo can throw NameNotFoundException, and it is not caught in this
                // method.
                val versionName = packageManager.getPackageInfo(packageName, 0).versionName

                setNewSignFlag(this, versionName, false)

                gotoForm = Intent(this, VocabMapForm::class.java);

                // Both vocabulary buttons open VocabMapForm and differ only in this level extra: 2
                // here, 1 for preschool.
                gotoForm.putExtra("level", 2)
            }

            R.id.btnPreschool -> {
                mediaPlayer = MediaPlayer()
                playAudioFrom(this, "preschool", "sys_audios", mediaPlayer)

                val versionName = packageManager.getPackageInfo(packageName, 0).versionName

                setNewSignFlag(this, versionName, false)

                gotoForm = Intent(this, VocabMapForm::class.java);

                gotoForm.putExtra("level", 1)
            }

            // Go to flashcard form
            R.id.btnVocabList -> {
                // Stays disabled until onResume, so a second tap cannot open FunController twice.
                // The bookmarks branch does the same.
                startButton.isEnabled = false
                gotoForm = Intent(this, FunController::class.java)

                gotoForm.putExtra("bookmarked", false)
            }

            R.id.btnBookmarks -> {
                bookmarksButton.isEnabled = false
                gotoForm = Intent(this, FunController::class.java)

                gotoForm.putExtra("bookmarked", true)
            }

            R.id.btnSentences -> {
                gotoForm = Intent(this, LearnSpeakingForm::class.java)
            }

            R.id.btnVocabListMore -> {
                gotoForm = Intent(this, CuteLessonsForm::class.java)
            }

            R.id.btnGift -> {
                gotoForm = Intent(this, GetStickersForm::class.java)
            }

            R.id.btnStickers -> {
                gotoForm = Intent(this, StickersForm::class.java)
            }

            R.id.btnRemoveAds -> {
                gotoForm = Intent(this, RemoveAdsForm::class.java)
            }

            R.id.btnUnlimitedMatch -> {
                gotoForm = Intent(this, PictureMemoryForm::class.java)

                // Opens the memory game in unlimited mode with 6 words and the topic value "-u-".
                gotoForm.putExtra("is_unlimited_match", true)
                gotoForm.putExtra("words_count", 6)
                gotoForm.putExtra("Topic", "-u-")
            }

            // The avatar, the welcome text and each part of the sign-in tile all open the same
            // name screen.
            R.id.btnAvatar, R.id.signin, R.id.signinText, R.id.relSignin, R.id.textWelcome -> {
                gotoForm = Intent(this, UserNameActivity::class.java)
            }

            R.id.board, R.id.boardText, R.id.relBoard -> {
                gotoForm = Intent(this, LeaderboardActivity::class.java)
            }

            R.id.allwords, R.id.allwordsText, R.id.relAllWords -> {
                gotoForm = Intent(this, WordListActivity::class.java)
            }

            R.id.game, R.id.gameText, R.id.relGame -> {
                gotoForm = Intent(this, MathsForm::class.java)
            }

            R.id.txtLanguage -> {
                showLanguageDialog()
            }

            R.id.btnShare -> {
                shareApp()
            }
        }

        if (gotoForm != null) {
            startActivity(gotoForm)
        }
    }

    /**
     * Tries the store app's market scheme first and falls back to the store web page when no
     * activity handles it. An exception from the fallback is not caught here.
     */
    private fun openPlayStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.italianforkid")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.italianforkid")))
        }
    }

    /**
     * Asks for one-time in-app purchases and takes the first purchased item whose products include
     * "remove_ads". When one is found, the ads-removed flag is set to 1, and a purchase not yet
     * acknowledged is acknowledged with its token; the acknowledgement result is ignored. Pending
     * purchases do not match. Exceptions thrown while issuing the query are swallowed.
     */
    private fun queryPurchases() {
        try {
            this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) {
                billingResult, purchases ->

                val purchase = purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains("remove_ads") }

                if (purchase != null) {
                    Prefs.setAdsRemoved(this, 1)

                    // Purchase is made, but wasn't complited. So we should complete it
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        val acknp = AcknowledgePurchaseResponseListener { }

                        this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknp)
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Clears the flag when Play answers and reports no such purchase; a failed
                    // query leaves it as it is.
                    Prefs.setAdsRemoved(this, 0)
                }
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * Reads from assets/files/<fileName> and writes to filesDir/<fileName>; for example,
     * "learn.db" is copied from assets/files/learn.db. A copy failure is only logged, and onCreate
     * continues.
     */
    private fun copyAssetIfMissing(context: Context, fileName: String) {
        val fullPath = context.filesDir.path + File.separator + fileName
        val fileExists = File(fullPath).exists()

        if (!fileExists) {
            try {
                copyAssetToFile(context, "files/" + fileName, fullPath)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
