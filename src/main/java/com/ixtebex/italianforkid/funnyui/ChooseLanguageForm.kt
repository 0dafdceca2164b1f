/*
 * Lets a first-time user pick a language from a fixed list, then either continue into the intro
 * with that choice or skip to the start screen. onCreate first reads the "show_intro" flag in the
 * "MyApp" preferences and, if it is set, forwards to StartScreenForm before any layout work.
 * Otherwise it fills the list, binds it through LanguageAdapter and tries to scroll to the current
 * choice. Tapping a row writes selectedLang and redraws the list so the highlight follows it.
 * Continue passes selectedLang on, while Skip sets the flag so later launches bypass this screen.
 */
package com.ixtebex.italianforkid.funnyui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.language.LanguageObj
import app.vocab.FontLoader
import com.ixtebex.italianforkid.R

class ChooseLanguageForm : AppCompatActivity(), View.OnClickListener {

    private lateinit var listView: ListView
    private lateinit var continueButton: Button
    private lateinit var skipButton: Button

    private lateinit var adapter: LanguageAdapter

    private lateinit var languages: ArrayList<LanguageObj>

    /**
     * Starts as English. The adapter highlights the row whose code equals this value, and Continue
     * sends it as the "langid_intro" extra.
     */
    private var selectedLang: String = "en"

    /**
     * Writes the same key onCreate checks, so after this runs the next launch goes straight to
     * StartScreenForm; apply() saves in the background without blocking the click.
     */
    fun markIntroShown() {
        val pref: SharedPreferences = getSharedPreferences("MyApp", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = pref.edit()

        editor.putBoolean("show_intro", true)
        editor.apply()
    }

    /**
     * Only the two buttons register this listener; any other id leaves intent null and nothing
     * starts. Continue does not set the flag and keeps this activity on the back stack, so the
     * user can return and pick again.
     */
    override fun onClick(view: View?) {
        var intent: Intent? = null

        when (view?.id) {
            R.id.btnContinue -> {
                intent = Intent(this, IntroAvatarForm::class.java)
                intent.putExtra("langid_intro", selectedLang)
            }
            R.id.btnSkip -> {
                markIntroShown()
                intent = Intent(this, StartScreenForm::class.java)
                // Together these flags clear the current task, so pressing back on the start
                // screen does not return here.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        intent?.let {
            startActivity(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Once the intro is done, the launcher opens the home screen directly.
        if (getSharedPreferences("MyApp", Context.MODE_PRIVATE).getBoolean("show_intro", false)) {
            startActivity(Intent(this, StartScreenForm::class.java))
            finish()
            // Returning matters: without it the layout and list setup would still run on an
            // activity that is already finishing.
            return
        }

        setContentView(R.layout.form_choose_language)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Set statusbar color
            window.statusBarColor = Color.parseColor("#2F4B6E")
        }

        // Both branches apply the same colour. Any exception is swallowed, leaving the default
        // navigation bar colour.
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.navigationBarColor = Color.parseColor("#2F4B6E")// set bottom bar color
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Set navBarColor only for API 26 and above
                window.navigationBarColor = Color.parseColor("#2F4B6E")// set bottom bar color
            }
        } catch (e: Exception) {
        }

        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        txtTitle.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        continueButton = findViewById<Button>(R.id.btnContinue)
        skipButton = findViewById<Button>(R.id.btnSkip)

        continueButton.setOnClickListener(this)
        skipButton.setOnClickListener(this)

        continueButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        skipButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)

        listView = findViewById<ListView>(R.id.lstList)

        // Order matters: the adapter needs the filled list, and selection needs both the list and
        // the bound ListView.
        populateLanguages()
        setupAdapter()
        selectCurrentLanguage()
    }

    /**
     * Each entry pairs a code, compared against selectedLang, with the label shown on its button;
     * the order here is the row order on screen.
     */
    private fun populateLanguages() {
        languages = ArrayList<LanguageObj>()

        languages.add(LanguageObj("ar", "Arabic (العربية)"))
        languages.add(LanguageObj("bn", "Bengali (বাংলা)"))
        languages.add(LanguageObj("cns", "Chinese - Simplified (简体中文)"))
        languages.add(LanguageObj("cnt", "Chinese - Traditional (繁体中文)"))
        languages.add(LanguageObj("cs", "Czech (Čeština)"))
        languages.add(LanguageObj("da", "Danish (Dansk)"))
        languages.add(LanguageObj("nl", "Dutch (Nederlands)"))
        languages.add(LanguageObj("en", "English"))
        languages.add(LanguageObj("fi", "Finnish (Suomi)"))
        languages.add(LanguageObj("fr", "French (Français)"))
        languages.add(LanguageObj("de", "German (Deutsch)"))
        languages.add(LanguageObj("gr", "Greek (Ελληνικά)"))
        languages.add(LanguageObj("he", "Hebrew (\u05e2\u05b4\u05d1\u05e8\u05b4\u05d9\u05ea)"))
        languages.add(LanguageObj("hi", "Hindi (हिन्दी)"))
        languages.add(LanguageObj("hu", "Hungarian (Magyar)"))
        languages.add(LanguageObj("id", "Indonesian (Bahasa Indonesia)"))
        languages.add(LanguageObj("it", "Italian (Italiano)"))
        languages.add(LanguageObj("ja", "Japanese (日本語)"))
        languages.add(LanguageObj("ko", "Korean (한국어)"))
        languages.add(LanguageObj("ms", "Malay (Bahasa Melayu)"))
        languages.add(LanguageObj("nb", "Norwegian (Norsk)"))
        languages.add(LanguageObj("po", "Polish (Polski)"))
        languages.add(LanguageObj("pt", "Portuguese (Português)"))
        languages.add(LanguageObj("ro", "Romanian (Română)"))
        languages.add(LanguageObj("ru", "Russian (Русский)"))
        languages.add(LanguageObj("es", "Spanish (Español)"))
        languages.add(LanguageObj("sv", "Swedish (Svenska)"))
        languages.add(LanguageObj("th", "Thai (ไทย)"))
        languages.add(LanguageObj("tr", "Turkish (Türk)"))
        languages.add(LanguageObj("uk", "Ukrainian (українська мова)"))
        languages.add(LanguageObj("vi", "Vietnamese (Tiếng Việt)"))
    }

    private fun setupAdapter() {
        try {
            adapter = LanguageAdapter(this, R.layout.row_language, languages)
            listView.adapter = adapter;
        } catch (ex: Exception) {
        }
    }

    /**
     * Finds the first entry whose code equals selectedLang and scrolls the list to it. For
     * example, "it" matches index 16, so row 16 is brought into view. An "en" value or an
     * unmatched code leaves the list at the top.
     */
    private fun selectCurrentLanguage() {
        try {
            if (selectedLang != "en") {
                // Run through languages array in case lang is there
                for (i in 0 until languages.size) {
                    if (languages.get(i).code.equals(selectedLang)) {
                        listView.setSelection(i)
                        return
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Backs each row with a single Button from row_language, reading from the same list it was
     * given.
     */
    private inner class LanguageAdapter(
        context: Context,
        tvResId: Int,
        private val items: ArrayList<LanguageObj>
    ) : ArrayAdapter<LanguageObj>(context, tvResId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var v = convertView

            val holder: ViewHolder

            // A fresh row is inflated, its button is looked up once and cached in a holder stored
            // in the view's tag, and the shared click listener is attached. Recycled rows reuse
            // the holder without another lookup.
            if (v == null) {
                val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(R.layout.row_language, null)

                holder = ViewHolder()

                holder.button = v?.findViewById(R.id.btnLanguage) as Button?
                holder.button?.setOnClickListener(rowClickListener)

                v!!.tag = holder
            } else {
                holder = v.tag as ViewHolder
            }

            val obj = items[position]

            // Set on every bind because a recycled button would otherwise still carry the previous
            // row's item, and rowClickListener reads the item from this tag.
            holder.button?.tag = obj

            holder.button?.typeface = FontLoader.load("fonts/Dosis-Regular.ttf", context)
            holder.button?.text = obj.name
            // The default background is reset first because a recycled button may still show
            // language_selected from another row.
            holder.button?.setBackgroundResource(R.drawable.language_button)
            if (obj.code.equals(selectedLang)) {
                holder.button?.setBackgroundResource(R.drawable.language_selected)
            }

            return v
        }
    }

    /**
     * Stores the tapped row's code, then notifyDataSetChanged rebinds the visible rows so only the
     * matching one gets the selected background.
     */
    private val rowClickListener: View.OnClickListener =
        View.OnClickListener { view ->
            val obj: LanguageObj = view.tag as LanguageObj

            selectedLang = obj.code

            adapter.notifyDataSetChanged()
        }

    /**
     * Caches the row's button so getView skips findViewById on recycled views.
     */
    private class ViewHolder {
        var button: Button? = null
    }
}
