/*
 * Shows a dialog listing a fixed set of interface languages as buttons, one per row, with the
 * saved language highlighted and scrolled into view. onCreate reads the saved code from Prefs,
 * builds the list, attaches an adapter and then selects the current row, in that order. Tapping a
 * row's button saves that row's code through Prefs and closes the dialog, while the close button
 * only closes it.
 */
package app.language

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import app.vocab.FontLoader
import app.vocab.Prefs
import com.ixtebex.italianforkid.R

class LanguageDialog(private val ctx: Context) : Dialog(ctx), View.OnClickListener {

    private lateinit var data: ArrayList<LanguageObj>
    private lateinit var adapter: LanguageAdapter
    private lateinit var lstList: ListView
    /**
     * Saved language code read in onCreate and compared with each row's code for highlighting and
     * scroll position.
     */
    private var currentLanguage = ""

    /**
     * Shared by every row button; the tag holds the row's LanguageObj and is set on each bind in
     * getView.
     */
    private val clickListener = View.OnClickListener { view ->
        val obj = view.tag as LanguageObj
        Prefs.setLanguage(ctx, obj.code)
        dismiss()
    }

    /**
     * Scrolls to the first row whose code matches; if none matches, nothing changes. Any exception
     * is ignored.
     */
    private fun selectCurrentLanguage() {
        try {
            for (i in data.indices) {
                if (data[i].code == currentLanguage) {
                    lstList.setSelection(i)
                    return
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only the close button is registered with this listener, so any other view id is ignored.
     */
    override fun onClick(view: View?) {
        if (view?.id == R.id.btnClose)
            dismiss()
    }

    /**
     * Needs data and lstList to be assigned first; a failure leaves the list without an adapter.
     */
    private fun setupAdapter() {
        try {
            adapter = LanguageAdapter(ctx, R.layout.row_language, data)
            lstList.adapter = adapter
        } catch (e: Exception) {
        }
    }

    /**
     * List order is the order of insertion here; the codes are compared with the saved code as
     * plain strings.
     */
    private fun loadLanguages() {
        data = ArrayList()
        data.add(LanguageObj("ar", "Arabic (\u0627\u0644\u0639\u0631\u0628\u064A\u0629)"))
        data.add(LanguageObj("bn", "Bengali (\u09AC\u09BE\u0982\u09B2\u09BE)"))
        data.add(LanguageObj("cns", "Chinese - Simplified (\u7B80\u4F53\u4E2D\u6587)"))
        data.add(LanguageObj("cnt", "Chinese - Traditional (\u7E41\u4F53\u4E2D\u6587)"))
        data.add(LanguageObj("cs", "Czech (\u010Ce\u0161tina)"))
        data.add(LanguageObj("da", "Danish (Dansk)"))
        data.add(LanguageObj("nl", "Dutch (Nederlands)"))
        data.add(LanguageObj("en", "English"))
        data.add(LanguageObj("fi", "Finnish (Suomi)"))
        data.add(LanguageObj("fr", "French (Fran\u00E7ais)"))
        data.add(LanguageObj("de", "German (Deutsch)"))
        data.add(LanguageObj("gr", "Greek (\u0395\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC)"))
        data.add(LanguageObj("he", "Hebrew (\u05E2\u05B4\u05D1\u05E8\u05B4\u05D9\u05EA)"))
        data.add(LanguageObj("hi", "Hindi (\u0939\u093F\u0928\u094D\u0926\u0940)"))
        data.add(LanguageObj("hu", "Hungarian (Magyar)"))
        data.add(LanguageObj("id", "Indonesian (Bahasa Indonesia)"))
        data.add(LanguageObj("it", "Italian (Italiano)"))
        data.add(LanguageObj("ja", "Japanese (\u65E5\u672C\u8A9E)"))
        data.add(LanguageObj("ko", "Korean (\uD55C\uAD6D\uC5B4)"))
        data.add(LanguageObj("ms", "Malay (Bahasa Melayu)"))
        data.add(LanguageObj("nb", "Norwegian (Norsk)"))
        data.add(LanguageObj("po", "Polish (Polski)"))
        data.add(LanguageObj("pt", "Portuguese (Portugu\u00EAs)"))
        data.add(LanguageObj("ro", "Romanian (Rom\u00E2n\u0103)"))
        data.add(LanguageObj("ru", "Russian (\u0420\u0443\u0441\u0441\u043A\u0438\u0439)"))
        data.add(LanguageObj("es", "Spanish (Espa\u00F1ol)"))
        data.add(LanguageObj("sv", "Swedish (Svenska)"))
        data.add(LanguageObj("th", "Thai (\u0E44\u0E17\u0E22)"))
        data.add(LanguageObj("tr", "Turkish (T\u00FCrk)"))
        data.add(LanguageObj("uk", "Ukrainian (\u0443\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430 \u043C\u043E\u0432\u0430)"))
        data.add(LanguageObj("vi", "Vietnamese (Ti\u1EBFng Vi\u1EC7t)"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_languages)
        // A transparent window background lets only the layout's own background show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Read before setupAdapter so the first rows drawn can highlight the saved language.
        currentLanguage = Prefs.getLanguage(ctx)
        lstList = findViewById<ListView>(R.id.lstList)
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener(this)
        loadLanguages()
        setupAdapter()
        // Runs last because setSelection needs the adapter already attached.
        selectCurrentLanguage()
    }

    private inner class LanguageAdapter(context: Context, resource: Int, objects: ArrayList<LanguageObj>) : ArrayAdapter<LanguageObj>(context, resource, objects) {

        private val items: ArrayList<LanguageObj> = objects

        /**
         * Recycles row views: a new row is inflated and its button wired once, while a reused row
         * takes its holder from its tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ContentViewHolder
            val v: View
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent, so layout parameters from the row's root XML are not
                // applied.
                v = inflater.inflate(R.layout.row_language, null)
                holder = ContentViewHolder()
                holder.button = v.findViewById<Button>(R.id.btnLanguage)
                holder.button?.setOnClickListener(clickListener)
                v.tag = holder
            } else {
                holder = convertView.tag as ContentViewHolder
                v = convertView
            }

            val obj = items[position]
            // Tagged again on every bind because a recycled button may have shown a different
            // language.
            holder.button?.tag = obj
            holder.button?.typeface = FontLoader.load("fonts/Dosis-Regular.ttf", context)
            holder.button?.text = obj.name
            // The default background is set first so that a recycled row which was highlighted
            // loses the highlight when it shows another language.
            holder.button?.setBackgroundResource(R.drawable.language_button)
            if (obj.code == currentLanguage)
                holder.button?.setBackgroundResource(R.drawable.language_selected)

            return v
        }
    }

    /**
     * Caches the row's button so reused rows skip findViewById.
     */
    private class ContentViewHolder {
        var button: Button? = null
    }
}
