/*
 * Shows one topic's phrases, read from an asset text file, with a detail panel for each phrase
 * where the child can stream a sample pronunciation, record their own voice and play the recording
 * back. onCreate reads the topic id from the launching intent, sends every button to the shared
 * onClick, fills the list through loadPhrases and PhraseAdapter, and asks for the microphone
 * permission up front. A row tap goes through phraseClickListener, which stores selectedPhrase and
 * reveals the panel, so the panel's buttons only become reachable after a phrase is chosen. Sample
 * playback, recording and recorded playback each keep their own MediaPlayer or MediaRecorder field
 * plus a state flag, and onDestroy releases whatever is still held.
 */
package com.ixtebex.italianforkid.funnyui

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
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
import app.vocab.hasPermissions
import app.vocab.isNetworkConnected
import app.vocab.showInfoDialog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * The activity is its own click listener: onClick dispatches by view id for the back controls and
 * the detail panel buttons, while list rows use phraseClickListener instead.
 */
class LearnSpeakingWithRecordingForm : AppCompatActivity(), View.OnClickListener {

    private lateinit var phraseList: ListView
    private var adView: AdView? = null
    /**
     * Null until setupPhraseList runs, and it stays null if the asset cannot be read;
     * playRemoteSample dereferences it with !! using the index stored on the phrase.
     */
    private var phrases: ArrayList<SpeakingPhrase>? = null
    private var phraseAdapter: PhraseAdapter? = null
    /**
     * Initialised when the activity object is constructed, before onCreate runs, with the activity
     * itself passed as the context.
     */
    private val boldTypeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
    private val regularTypeface = FontLoader.load("fonts/Dosis-Regular.ttf", this)

    /**
     * Set from the intent's topic_id extra; it names the phrase asset, each remote sample file and
     * each recording file.
     */
    private var topicId = ""
    /**
     * Makes playRemoteSample ignore new requests while a sample is loading or playing; every
     * completion, error, offline and catch path sets it back to false.
     */
    private var isLoading = false
    private var player: MediaPlayer? = null
    private var sampleActive = false
    private lateinit var loadingText: TextView

    private lateinit var detailLayout: RelativeLayout
    private lateinit var sampleButton: ImageButton
    private lateinit var recordButton: ImageButton
    private lateinit var playRecordingButton: ImageButton
    private lateinit var phraseText: TextView
    /**
     * Set by phraseClickListener; the pronounce, record and play branches of onClick read it with
     * !!.
     */
    private var selectedPhrase: SpeakingPhrase? = null

    private var recorder: MediaRecorder? = null
    private var recordingPlayer: MediaPlayer? = null
    /**
     * True from a successful startRecording until the next record tap stops it; the btnRecord
     * branch of onClick branches on it.
     */
    private var isRecording = false
    /**
     * True while the recorded file is playing, so a tap on the play button stops playback instead
     * of starting it.
     */
    private var isRecordingPlaying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_learn_speaking_recording)
        // The launching intent must carry extras with a topic_id string; either !! throws if
        // something is missing.
        val extras = intent.extras!!
        topicId = extras.getString("topic_id")!!

        // Asked before any recording attempt; startRecording asks again if permission is still not
        // granted.
        requestRecordPermission()

        (findViewById<View>(R.id.form_title) as TextView).typeface =
            FontLoader.load("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(R.id.score) as? TextView)?.typeface = boldTypeface
        (findViewById<View>(R.id.form_title) as TextView).text =
            intent.extras!!.getString("title")

        (findViewById<View>(R.id.backbutton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relBack) as RelativeLayout).setOnClickListener(this)

        phraseList = findViewById(R.id.lstList)
        loadingText = findViewById(R.id.txtLoading)
        loadingText.text = ""

        detailLayout = findViewById(R.id.relSpeakingDetail)
        findViewById<View>(R.id.btnCloseSpeakingDetail).setOnClickListener(this)
        phraseText = findViewById(R.id.txtText)
        sampleButton = findViewById(R.id.btnPronounce)
        recordButton = findViewById(R.id.btnRecord)
        playRecordingButton = findViewById(R.id.btnPlayRecording)
        sampleButton.setOnClickListener(this)
        recordButton.setOnClickListener(this)
        playRecordingButton.setOnClickListener(this)

        // Needs topicId set above, since the asset path is built from it.
        setupPhraseList()
        showScore()
        // The panel starts hidden; phraseClickListener animates it in on the first row tap.
        detailLayout.visibility = View.INVISIBLE

        // Ads load only when the stored ads-removed value is 0.
        if (0 == Prefs.getAdsRemoved(this)) loadAd()
    }

    /**
     * One list row. An empty phraseId marks a section label whose text is phraseEn; playing drives
     * the row highlight, and index is the row position filled in by getView so a later pronounce
     * tap can find the row again in phrases.
     */
    class SpeakingPhrase(
        val phraseEn: String,
        val phraseFo: String,
        val phraseId: String,
        var playing: Boolean,
        var index: Int,
        val transliteration: String
    )

    /**
     * Inner, so getView can reach the activity's inflater service, fonts and phraseClickListener.
     */
    private inner class PhraseAdapter(
        context: Context,
        resource: Int,
        private val items: ArrayList<SpeakingPhrase>
    ) : ArrayAdapter<SpeakingPhrase>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A reassignable copy of the recycled view, so a fresh view can be inflated in its
            // place.
            @Suppress("NAME_SHADOWING") var convertView = convertView
            val holder: PhraseViewHolder?
            if (convertView == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent, then given a holder so later recycles skip the
                // findViewById lookups.
                convertView = vi.inflate(R.layout.row_speaking_phrase, null)

                holder = PhraseViewHolder()
                holder.txtPhrase = convertView!!.findViewById(R.id.txtPhrase)
                holder.txtSubPhrase = convertView.findViewById(R.id.txtSubPhrase)
                holder.relPhrase = convertView.findViewById(R.id.relPhrase)
                // The listener is attached once per inflated view; which phrase it acts on comes
                // from relPhrase.tag, which is refreshed on every bind.
                holder.relPhrase.setOnClickListener(phraseClickListener)
                holder.txtLabel = convertView.findViewById(R.id.txtLabel)

                convertView.tag = holder
            } else {
                holder = convertView.tag as PhraseViewHolder?
            }

            val item = items[position]
            // Records the position, so a phrase picked from this row can be mapped back to its
            // entry in phrases.
            item.index = position

            // Phrase rows show the foreign text above the English text; rows with an empty id show
            // only the label.
            if (item.phraseId != "") {
                holder?.relPhrase?.tag = item
                holder?.relPhrase?.visibility = View.VISIBLE
                holder?.txtLabel?.visibility = View.INVISIBLE
                holder?.txtPhrase?.text = item.phraseFo
                holder?.txtSubPhrase?.text = item.phraseEn
                holder?.txtSubPhrase?.typeface = regularTypeface
                // The base colour is set on every bind, so a recycled view drops the highlight of
                // the row it showed before.
                holder?.relPhrase?.setBackgroundColor(Color.parseColor("#757577"))
                if (item.playing) {
                    holder?.relPhrase?.setBackgroundColor(Color.parseColor("#CD7EE0"))
                }
            } else {
                // relPhrase is hidden here, so the tag left on it by an earlier bind cannot
                // receive taps.
                holder?.relPhrase?.visibility = View.INVISIBLE
                holder?.txtLabel?.visibility = View.VISIBLE
                holder?.txtLabel?.text = item.phraseEn
            }

            return convertView
        }
    }

    private class PhraseViewHolder {
        lateinit var txtPhrase: TextView
        lateinit var txtSubPhrase: TextView
        lateinit var relPhrase: LinearLayout
        lateinit var txtLabel: TextView
    }

    /**
     * Handles a tap on a phrase row; the row's SpeakingPhrase comes from the tag set in getView.
     */
    private val phraseClickListener = View.OnClickListener { v ->
        val phrase = v.tag as SpeakingPhrase
        selectedPhrase = phrase
        phraseText.text = phrase.phraseFo
        // Recording file for this topic and phrase: topic 5 and phrase 12 give
        // speaking_rec/5_12.3gp under the app's external files directory. onClick and
        // startRecording build the same path.
        val path = "${getExternalFilesDir(null)!!.absolutePath}/speaking_rec/${topicId}_${phrase.phraseId}.3gp"
        val mediaFile = File(path)
        // The disabled-looking icon shows when nothing has been recorded yet for this phrase.
        playRecordingButton.setImageResource(
            if (!mediaFile.exists()) R.drawable.playrecdisabledicon else R.drawable.playrecicon
        )
        // Resets the play flag, so the next play tap starts playback instead of stopping it.
        isRecordingPlaying = false

        // The bounce-in runs only while the panel is hidden, so tapping another row while it is
        // open just swaps its contents.
        if (detailLayout.visibility == View.INVISIBLE) {
            YoYo.with(Techniques.BounceInUp)
                .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
                .onStart { detailLayout.visibility = View.VISIBLE }
                .playOn(detailLayout)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backbutton, R.id.relBack -> finish()
            R.id.btnCloseSpeakingDetail -> {
                // The panel stays visible during the slide and is hidden only when the animation
                // ends.
                YoYo.with(Techniques.SlideOutDown)
                    .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(200)
                    .repeat(0)
                    .onStart { detailLayout.visibility = View.VISIBLE }
                    .onEnd { detailLayout.visibility = View.INVISIBLE }
                    .playOn(detailLayout)
            }
            R.id.btnPronounce -> {
                // The sample name is the topic id, a dot, the phrase id and .mp3; topic 5 and
                // phrase 12 give 5.12.mp3.
                val fileName = "$topicId.${selectedPhrase!!.phraseId}.mp3"
                playRemoteSample(fileName, selectedPhrase!!.index)
            }
            // The first tap starts recording and the second stops it; after a stop the play button
            // gets its enabled icon because a file now exists.
            R.id.btnRecord -> {
                try {
                    if (!isRecording) {
                        startRecording()
                    } else {
                        stopRecording()
                        isRecording = false
                        recordButton.setImageResource(R.drawable.start_record)
                        isRecordingPlaying = false
                        playRecordingButton.setImageResource(R.drawable.playrecicon)
                    }
                } catch (e: Exception) {
                    // Any exception from prepare, start or stop ends here: the recorder is
                    // released and the button returns to its start state.
                    recorder?.release()
                    recorder = null
                    isRecording = false
                    isRecordingPlaying = false
                    recordButton.setImageResource(R.drawable.start_record)
                }
            }
            R.id.btnPlayRecording -> {
                try {
                    val path = "${getExternalFilesDir(null)!!.absolutePath}/speaking_rec/${topicId}_${selectedPhrase!!.phraseId}.3gp"
                    val mediaFile = File(path)
                    // A tap does nothing when no recording exists for the selected phrase.
                    if (mediaFile.exists()) {
                        if (!isRecordingPlaying) {
                            // A player is created and prepared asynchronously only if none is
                            // held; playback itself starts in the prepared listener below.
                            if (recordingPlayer == null) {
                                recordingPlayer = MediaPlayer().apply {
                                    setDataSource(path)
                                    prepareAsync()
                                }
                            }
                            // On completion the player is released and cleared, so the next tap
                            // builds a fresh one.
                            recordingPlayer?.setOnCompletionListener {
                                isRecordingPlaying = false
                                playRecordingButton.setImageResource(R.drawable.playrecicon)
                                recordingPlayer?.release()
                                recordingPlayer = null
                            }
                            recordingPlayer?.setOnPreparedListener {
                                isRecordingPlaying = true
                                playRecordingButton.setImageResource(R.drawable.playrecpauseicon)
                                recordingPlayer?.start()
                            }
                        } else {
                            // A tap during playback stops and releases the player rather than
                            // pausing it, so the next tap plays from the start.
                            isRecordingPlaying = false
                            recordingPlayer?.stop()
                            recordingPlayer?.release()
                            recordingPlayer = null
                            playRecordingButton.setImageResource(R.drawable.playrecicon)
                        }
                    }
                } catch (e: Exception) {
                    // A failure in setting up the player leaves the button in its play state.
                    isRecordingPlaying = false
                    playRecordingButton.setImageResource(R.drawable.playrecicon)
                }
            }
        }
    }

    /**
     * Streams one sample through a new MediaPlayer and highlights its row while it loads and
     * plays; completion, error or an exception clears the highlight, isLoading and the loading
     * text.
     */
    private fun playRemoteSample(fileName: String, phraseIndex: Int) {
        if (isLoading) return
        isLoading = true
        val isConnected = isNetworkConnected(this)
        // With no network the guard is reset at once and a dialog is shown instead.
        if (!isConnected) {
            isLoading = false
            loadingText.text = ""
            showInfoDialog(this, "Internet unavailable!", 120)
            return
        }
        try {
            sampleActive = true
            player = MediaPlayer()
            configurePlayerAudio()
            // getView paints rows whose playing flag is set in the highlight colour, so this
            // refresh marks the row.
            phrases!![phraseIndex].playing = true
            phraseAdapter!!.notifyDataSetChanged()
            loadingText.text = "Loading..."

            // Completion frees the player and resets the row; the catch repeats the reset in case
            // release throws.
            player!!.setOnCompletionListener { mp ->
                try {
                    isLoading = false
                    mp.release()
                    player = null
                    phrases!![phraseIndex].playing = false
                    phraseAdapter!!.notifyDataSetChanged()
                    loadingText.text = ""
                } catch (_: Exception) {
                    isLoading = false
                    phrases!![phraseIndex].playing = false
                    phraseAdapter!!.notifyDataSetChanged()
                    loadingText.text = ""
                }
            }

            val url = Uri.parse("https://media.example/italian_speaking/$fileName")
            // The setDataSource overload with request headers is looked up by reflection
            val setDataSourceWithHeadersMethod = player!!.javaClass.getMethod(
                "setDataSource", Context::class.java, Uri::class.java, MutableMap::class.java
            )
            // The only header sent is the User-Agent.
            val headers = HashMap<String, String>()
            headers["User-Agent"] = "Mozilla/5.0"
            setDataSourceWithHeadersMethod.invoke(player, this, url, headers)

            // Playback starts only after the asynchronous prepare succeeds.
            player!!.setOnPreparedListener { startPlayer() }
            // Returning false lets MediaPlayer also call the completion listener, which runs the
            // same reset again inside its own try.
            player!!.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                    try {
                        player!!.release()
                    } catch (_: Exception) {
                    }
                    isLoading = false
                    phrases!![phraseIndex].playing = false
                    phraseAdapter!!.notifyDataSetChanged()
                    loadingText.text = ""
                    return false
                }
            })
            // Any failure before this point, including the reflective lookup, lands in the catch
            // below.
            player!!.prepareAsync()
        } catch (ex: Exception) {
            // Undoes the highlight and the guard, so the user can tap again.
            isLoading = false
            phrases!![phraseIndex].playing = false
            phraseAdapter!!.notifyDataSetChanged()
            loadingText.text = ""
        }
    }

    /**
     * Runs from the prepared listener, when player holds the prepared instance.
     */
    private fun startPlayer() {
        player!!.start()
    }

    /**
     * Must run after player is created. Lollipop and later take AudioAttributes for media
     * playback; older versions get the music stream type instead.
     */
    private fun configurePlayerAudio() {
        val API_VERSION = Build.VERSION.SDK_INT
        if (API_VERSION >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()
            player!!.setAudioAttributes(audioAttributes)
        } else {
            player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
    }

    // Lines containing "//" and blank lines are skipped; lines without '|' become label rows
    private fun loadPhrases(context: Context, path: String): ArrayList<SpeakingPhrase>? {
        // Returns null if the asset cannot be opened or read; setupPhraseList then throws on
        // phrases!! and the list gets no adapter.
        try {
            val ret = ArrayList<SpeakingPhrase>()
            val assetManager = context.assets
            val istr = assetManager.open(path)
            val br = BufferedReader(InputStreamReader(istr))
            var str: String?
            while (br.readLine().also { str = it } != null) {
                // A line is skipped if it contains // anywhere, not only at its start.
                if (str!!.trim().contains("//")) continue
                if (str!!.trim().isEmpty()) continue
                // "12|hello|ciao" gives id 12, English hello and foreign ciao; "12|hello" leaves
                // the foreign text empty; fields after the third are ignored.
                val arr = str!!.split('|')
                if (arr.size > 1) {
                    val phraseId = arr[0]
                    val phraseEn = arr[1]
                    val phraseFo = arr.getOrElse(2) { "" }
                    // index starts at -1 until getView assigns the row position.
                    val speakingPhrase = SpeakingPhrase(phraseEn, phraseFo, phraseId, false, -1, "")
                    ret.add(speakingPhrase)
                } else {
                    // A label keeps only its trimmed text, in the phraseEn slot.
                    val speakingPhrase = SpeakingPhrase(str!!.trim(), "", "", false, -1, "")
                    ret.add(speakingPhrase)
                }
            }
            br.close()
            istr.close()
            return ret
        } catch (_: Exception) {
            return null
        }
    }

    private fun setupPhraseList() {
        try {
            // The asset read is speaking/<topicId>.txt.
            phrases = loadPhrases(this, "speaking/$topicId.txt")
            phraseAdapter = PhraseAdapter(this, R.layout.row_speaking_phrase, phrases!!)
            phraseList.adapter = phraseAdapter
        } catch (_: Exception) {
        }
    }

    /**
     * Shows the stored score as text.
     */
    private fun showScore() {
        (findViewById<TextView>(R.id.score)).text = "" + Prefs.getScore(this)
    }

    /**
     * If permission is still missing it only asks again and returns, leaving isRecording false so
     * the next tap retries.
     */
    private fun startRecording() {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!hasPermissions(this, permissions[0])) {
            requestRecordPermission()
        } else {
            recorder = MediaRecorder()
            recorder!!.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // This is the same path used by the click listener and playback; if the file
                // cannot be opened, prepare() throws and onClick catches it and releases the
                // recorder.
                setOutputFile("${getExternalFilesDir(null)!!.absolutePath}/speaking_rec/${topicId}_${selectedPhrase!!.phraseId}.3gp")
                prepare()
                start()
            }
            // Set only after start succeeds; if prepare or start throws, the catch in onClick
            // releases the recorder instead.
            isRecording = true
            recordButton.setImageResource(R.drawable.stop_record)
        }
    }

    /**
     * MediaRecorder.stop can throw, for example right after start; the catch in onClick then
     * releases the recorder.
     */
    private fun stopRecording() {
        recorder?.stop()
        recorder?.release()
        recorder = null
    }

    /**
     * Uses request code 1, the code onRequestPermissionsResult checks for.
     */
    private fun requestRecordPermission() {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!hasPermissions(this, permissions[0])) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.isNotEmpty()) {
                val permissionToWrite = grantResults[0]
            }
        }
    }

    /**
     * Releases whatever sample player, recording player or recorder is still held; any exception
     * from them is swallowed.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
        try {
            if (player != null) {
                player!!.stop()
                player!!.release()
            }
            recordingPlayer?.release()
            recordingPlayer = null
            recorder?.stop()
            recorder?.release()
            recorder = null
        } catch (_: Exception) {
        }
    }

    private fun loadAd() {
        try {
            val mAdViewLayout = findViewById<LinearLayout>(R.id.adViewContainerMain)
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // The banner is hidden when loading fails and shown when it succeeds.
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE
            mAdViewLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The banner size is set before loadAd is called.
            adView!!.setAdSize(adaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (_: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (_: Exception) {
            adView?.visibility = View.GONE
        }
    }
}
