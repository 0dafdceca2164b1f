/*
 * Shows a title-less dialog that looks up an English word and displays its meanings, synonyms and
 * example sentences. The starting word, or text entered in the search field, is stored in word,
 * and fetchDefinition queues a POST request through the app's shared request queue.
 * DefinitionRequest reads word back from the dialog when the request body is built. The success
 * listener parses the reply into HTML for contentText, and both listeners hide infoText again. The
 * reply must hold the arrays meanings, samples and synonyms, each element carrying a "row" string
 * that is itself JSON, and these rows are matched to each other by synsetid.
 */
package com.ixtebex.italianforkid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.vocab.capitalizeSentence
import app.vocab.htmlToSpanned
import java.util.HashMap
import java.util.Locale
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * c is force-unwrapped for the Dialog constructor, so a null context throws at once; word may be
 * null here but must be set before onCreate, which unwraps it.
 */
class WordMeaningDialog(c: Context?, word: String?) : Dialog(c!!), View.OnClickListener {
    private val context: Context?;
    private var word: String?;
    private lateinit var contentText: TextView;
    private var closeButton: Button?=null;
    private lateinit var searchInput: EditText;
    private var infoText: TextView?=null;
    private lateinit var searchButton: ImageButton;

    init {
        this.word = word;
        this.context = c;
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_wordmeaning_nofavorite)
        contentText = findViewById<View>(R.id.txtContent) as TextView
        searchInput = findViewById<View>(R.id.txtHeader) as EditText
        searchButton = findViewById<View>(R.id.imgSearch) as ImageButton
        // infoText and closeButton use safe casts, so a missing or differently typed view leaves
        // them null; the three lateinit views must exist with these types or the cast throws.
        infoText = findViewById<View>(R.id.txtInfo) as? TextView
        searchInput.setText(word);
        // Either a hardware Enter key or the Done action starts a lookup; both paths return false,
        // so the event still reaches default handling, and empty trimmed text is silently ignored
        // here.
        searchInput.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if ((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                word = searchInput.text.toString().trim()
                if (word!!.length > 0) {
                    fetchDefinition()
                }
                return@OnEditorActionListener false
            }
            false
        })
        closeButton = findViewById<View>(R.id.cmdClose) as? Button
        closeButton?.setOnClickListener(this)
        searchButton.setOnClickListener(this)
        // Runs the first lookup for the word passed to the constructor, unless it is empty.
        if (word!!.length > 0) {
            fetchDefinition()
        }
    }

    // Posts the trimmed, lower-cased word as parameter "w".
    private class DefinitionRequest : StringRequest {
        /**
         * Kept so getParams can read the dialog's current word rather than a copy taken when the
         * request was created.
         */
        var dialog: WordMeaningDialog;
        constructor(url: String,   dialog: WordMeaningDialog, listener: Response.Listener<String>,
                    errorListener: Response.ErrorListener) : super(Request.Method.POST, url, listener, errorListener) {
            this.dialog = dialog;
        }

        override fun getParams(): Map<String, String> {
            val params: MutableMap<String, String> = HashMap()
            // The word is read when Volley builds the body, so a search started before an earlier
            // request sends its parameters can change what the earlier request posts.
            var word: String = dialog.word!!
            word = word.trim { it <= ' ' }.lowercase(Locale.getDefault())
            params["w"] = word
            return params
        }
    }

    private fun fetchDefinition() {
        try {
            infoText?.setVisibility(View.VISIBLE)
            contentText.setText("LOADING...")
            val MY_REQUEST_TAG: String = "get_definition"
            val url = "https://api.example/americanenglish/getenword_v2.php"
            val strReq: DefinitionRequest =
                DefinitionRequest(url, this,
                    Response.Listener<String> { response ->
                        onDefinitionResponse(response)
                    },
                    Response.ErrorListener { error ->
                        onNetworkError(error)
                    })
            // If App.getInstance() returns null, the force-unwrap throws, and the catch below
            // shows the network error text instead.
            App.getInstance()!!.addToRequestQueue(strReq, MY_REQUEST_TAG)
        } catch (ex: Exception) {
            contentText.setText("Network Error")
            infoText?.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * For each meaning, collects the synonyms and samples whose synsetid matches that meaning's
     * synsetid, and appends a part-of-speech heading, the definition and the optional synonym and
     * example blocks to html.
     */
    private fun onDefinitionResponse(response: String) {
        try {
            var html: String = "";
            val respObjectList: JSONObject = JSONObject(response)
            val meanings: JSONArray = respObjectList.getJSONArray("meanings")
            val samples: JSONArray = respObjectList.getJSONArray("samples")
            val synonyms: JSONArray = respObjectList.getJSONArray("synonyms")
            if (meanings.length() > 0) {
                for (i in 0 until meanings.length()) {
                    var jsonObjectMeaning: JSONObject = meanings.getJSONObject(i)

                    val meaningRowText: String = jsonObjectMeaning.getString("row")
                    val jsonRow: JSONObject = JSONObject(meaningRowText)
                    var synsetid: String = jsonRow.getString("synsetid")

                    synsetid = synsetid.trim { it <= ' ' }

                    //synonyms
                    var isSynonymsFound: Boolean = false
                    var synonymsStr: String = "-<b>Synonyms</b>: "
                    for (j in 0 until synonyms.length()) {
                        var jsonObjectSyn: JSONObject = synonyms.getJSONObject(j)
                        val synonymRowText: String = jsonObjectSyn.getString("row")
                        val synonymRow: JSONObject = JSONObject(synonymRowText)

                        var sensekey: String = synonymRow.getString("sensekey")
                        // Keeps only the part before the first '%', so "fast_food%1" becomes
                        // "fast_food", which later reads "fast food".
                        sensekey = sensekey.substring(0, sensekey.indexOf("%"))
                        sensekey = sensekey.trim { it <= ' ' }

                        var synsetidSyn: String = synonymRow.getString("synsetid")
                        synsetidSyn = synsetidSyn.trim { it <= ' ' }
                        // A synonym must share this meaning's synsetid, and the looked-up word
                        // itself is left out, compared with spaces for underscores and without
                        // regard to case.
                        if (synsetidSyn.equals(synsetid, ignoreCase = true) &&
                            !sensekey.replace("_", " ").equals(word!!, ignoreCase = true)
                        ) {
                            sensekey = sensekey.replace("_", " ")
                            synonymsStr += sensekey + ", "
                            isSynonymsFound = true
                        }
                    }
                    // Trimming removes the space left by the last ", " so the trailing comma can
                    // be cut: "-<b>Synonyms</b>: huge, vast, " ends as "-<b>Synonyms</b>: huge,
                    // vast".
                    synonymsStr = synonymsStr.trim { it <= ' ' }
                    if (synonymsStr.endsWith(",")) synonymsStr = synonymsStr.substring(0, synonymsStr.length - 1)

                    //examples
                    var isExampleFound: Boolean = false
                    var examplesStr: String = "-<b>Examples</b>:<br>"
                    for (j in 0 until samples.length()) {
                        var jsonObjectSam: JSONObject = samples.getJSONObject(j)

                        val sampleRowText: String = jsonObjectSam.getString("row")
                        val sampleRow: JSONObject = JSONObject(sampleRowText)

                        var synsetidSam: String = sampleRow.getString("synsetid")
                        synsetidSam = synsetidSam.trim { it <= ' ' }
                        if (synsetidSam.equals(synsetid, ignoreCase = true)) {
                            var sample: String = sampleRow.getString("sample")
                            sample = capitalizeSentence(sample);
                            // Each matching sample goes on its own indented line with a plus
                            // marker, after capitalizeSentence is applied.
                            examplesStr += "&nbsp&nbsp;+&nbsp;" + sample + "<br>"
                            isExampleFound = true
                        }
                    }

                    var partOfSpeech: String = jsonRow.getString("pos"); //POS: n(noun) a(adjective) r(adverb) v(verb) (s. satellite adjective)
                    // A code the mapping does not know becomes an empty heading rather than
                    // failing.
                    partOfSpeech = expandPartOfSpeech(partOfSpeech)
                    html += "<b><font color='Blue'> &bull; " + partOfSpeech + "</font></b>" + "<br>"
                    html += "-" + jsonRow.getString("definition") + "<br>"
                    // The synonym line is added only if at least one synonym matched. The examples
                    // block already ends in a break, and otherwise a single break is added, so
                    // every meaning is followed by a separating line.
                    if (isSynonymsFound) {
                        synonymsStr = "<font color='#ad4427'>" + synonymsStr + "</font><br>"
                        html += synonymsStr;
                    }
                    if (isExampleFound) {
                        examplesStr = "<font color='#157315'>" + examplesStr + "</font><br>"
                        html += examplesStr;
                    } else {
                        html += "<br>"
                    }
                }
            } else {
                // An empty meanings array shows NOT FOUND even when samples or synonyms hold
                // entries, and all three keys must still be present or parsing fails first.
                html += "&nbsp;<b>NOT FOUND</b>"
            }
            contentText.setText(htmlToSpanned(html))
            infoText?.setVisibility(View.INVISIBLE)
        } catch (e: JSONException) {
            contentText.setText("SERVER ERROR")
            infoText?.setVisibility(View.INVISIBLE)
            return
        }
    }

    /**
     * Both "a" and "s" map to "adj", so the two adjective codes print the same heading.
     */
    private fun expandPartOfSpeech(partOfSpeech: String): String {
        var partOfSpeech = partOfSpeech
        partOfSpeech = partOfSpeech.trim()
        if (partOfSpeech == "n") partOfSpeech = "noun"
        else if (partOfSpeech == "a") partOfSpeech = "adj"
        else if (partOfSpeech == "r") partOfSpeech = "adv"
        else if (partOfSpeech == "v") partOfSpeech = "verb"
        else if (partOfSpeech == "s") partOfSpeech = "adj"
        else partOfSpeech = ""
        return partOfSpeech
    }

    private fun onNetworkError(error: VolleyError) {
        contentText.setText("Network Error")
        infoText?.setVisibility(View.INVISIBLE)
    }

    /**
     * Back closes the dialog directly through dismiss().
     */
    override fun onBackPressed() {
        dismiss()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cmdClose -> dismiss()

            // Unlike the editor action, an empty trimmed search here replaces the content with
            // EMPTY instead of doing nothing.
            R.id.imgSearch -> {
                word = searchInput.text.toString()
                word = word!!.trim { it <= ' ' }
                if (word!!.length > 0) {
                    fetchDefinition()
                } else {
                    contentText.setText("EMPTY")
                }
            }

            else -> {}
        }
    }

}
