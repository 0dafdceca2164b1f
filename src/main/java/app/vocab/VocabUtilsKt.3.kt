package app.vocab

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.daimajia.androidanimations.library.Techniques
import com.ixtebex.italianforkid.R
import java.io.File

// Loads the drawable at the given size and sets it as the button background once it is ready.
fun loadButtonBackground(context: Context, btn: Button, resourceId: Int, maxWidth: Int, maxHeight: Int) {
    val manager = RequestManagers.getManagerFromContext(context)
    // submit() loads without a view target, so this listener is the only place the result gets
    // applied.
    manager.asDrawable().load(resourceId).listener(object: RequestListener<Drawable?> {
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            btn.background = resource
            // Returning false lets Glide carry on with its normal handling after the background is
            // set.
            return false
        }
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
            // On failure the button keeps whatever background it already had.
            return false
        }
    }).submit(maxWidth, maxHeight)
}
/**
 * Stays null until initDatabase runs; getDatabase returns null before then.
 */
private var dbo: LearningDatabase? = null
fun initDatabase(pContext: Context) {
    // The database file lives in the app's private files directory, e.g. "<filesDir>/" +
    // databaseName.
    val dbPath = pContext.filesDir.path + File.separator + LearningDatabase.databaseName
    // Each call replaces the previous instance.
    dbo = LearningDatabase(pContext, dbPath, null, 1)
}

fun getDatabase(): LearningDatabase? {
    return dbo
}

fun loadVocabImageButton(context: Context, button: ImageButton?, imageName: String, maxWidth: Int, maxHeight: Int) {
    try {
        // imageName is given without extension; "cat" resolves to assets/images/vocab/cat.png.
        val uri = Uri.parse("file:///android_asset/images/vocab/$imageName.png")
        // The loading drawable is both placeholder and error image, so a missing asset leaves the
        // loading image showing. override() decodes at maxWidth x maxHeight rather than the view's
        // size.
        val requestOptions = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(maxWidth, maxHeight)
        val manager = RequestManagers.getManagerFromContext(context)
        val builder = manager.load(uri).apply(requestOptions)
        // A null button makes !! throw, and the empty catch swallows it, so nothing is loaded and
        // no error surfaces.
        builder.into(button!!)
    }
    catch (ex: Exception) {}
}

fun loadVocabImageView(context: Context, imageView: ImageView?, imageName: String) {
    try {
        val uri = Uri.parse("file:///android_asset/images/vocab/$imageName.png")
        val options = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)
        val manager = RequestManagers.getManagerFromContext(context)
        val builder = manager.load(uri).apply(options)
        builder.into(imageView!!)
    }
    catch (ex: Exception) {}
}

fun loadVocabImageSized(context: Context, imageView: ImageView?, imageName: String, maxWidth: Int, maxHeight: Int) {
    try {
        val uri = Uri.parse("file:///android_asset/images/vocab/$imageName.png")
        val options = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(maxWidth, maxHeight)
        val manager = RequestManagers.getManagerFromContext(context)
        val builder = manager.load(uri).apply(options)
        builder.into(imageView!!)
    }
    catch (ex: Exception) {}
}

fun loadResourceImageButton(context: Context, button: ImageButton?, drawableId: Int, maxWidth: Int, maxHeight: Int) {
    try {
        val options = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading)
        // Only when both sizes are positive is the decode size forced; passing 0 for either lets
        // Glide size to the button.
        val builder = if(maxWidth > 0 && maxHeight > 0) {
            val options2 = options.override(maxWidth, maxHeight)
            RequestManagers.getManagerFromContext(context).load(drawableId).apply(options2)
        } else RequestManagers.getManagerFromContext(context).load(drawableId).apply(options)
        builder.into(button!!)
    }
    catch (ex: Exception) {}
}

fun loadResourceImageView(context: Context, imageView: ImageView?, drawableId: Int, maxWidth: Int, maxHeight: Int) {
    try {
        // Unlike the button variant, override is always applied, whatever the sizes.
        val options = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(maxWidth, maxHeight)
        val manager = RequestManagers.getManagerFromContext(context)
        val builder = manager.load(drawableId).apply(options)
        builder.into(imageView!!)
    }
    catch (ex: Exception) {}
}

fun showMessageDialog(context: Context, pMessage: String) {
    // The dialog has an empty title and one button that only dismisses it.
    AlertDialog.Builder(context).setTitle("").setMessage(pMessage).setPositiveButton(android.R.string.yes, ::dismissDialog).show()
}

private fun dismissDialog(dialogInterface: DialogInterface, i: Int) {
    dialogInterface.dismiss()
}


fun showCustomDialog(context: Context, title: String, message: String, height: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_dialog)
    val tvMessage = dialog.findViewById<TextView>(R.id.message)
    tvMessage.typeface = FontLoader.getTypeface("fonts/Dosis-Regular.ttf", context)
    tvMessage.text = message
    val btnYES = dialog.findViewById<TextView>(R.id.btnYES)
    btnYES.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)
    val btnNO = dialog.findViewById<TextView>(R.id.btnNO)
    btnNO.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)
    val rel = dialog.findViewById<RelativeLayout>(R.id.relDialog)
    // height is in dp and is converted to pixels for the layout.
    rel.layoutParams.height = dpToPixels(context, height)

    val window = dialog.window
    val defaultBackground = ColorDrawable(Color.TRANSPARENT)
    // A transparent window background means only the inflated layout is drawn.
    window!!.setBackgroundDrawable(defaultBackground)
    // The dialog is returned already shown. No click listeners are set here, so the caller must
    // attach them to btnYES and btnNO.
    dialog.show()
    return dialog
}

fun showInfoDialog(context: Context, message: String, height: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_info_dialog)
    val tvMessage = dialog.findViewById<TextView>(R.id.message)
    tvMessage.typeface = FontLoader.getTypeface("fonts/Dosis-Regular.ttf", context)
    tvMessage.text = message
    val btnYES = dialog.findViewById<TextView>(R.id.btnYES)
    btnYES.typeface = FontLoader.getTypeface("fonts/Dosis-Bold.ttf", context)
    val rel = dialog.findViewById<RelativeLayout>(R.id.relDialog)
    rel.layoutParams.height = dpToPixels(context, height)
    val window = dialog.window
    val defaultBackground = ColorDrawable(Color.TRANSPARENT)
    window!!.setBackgroundDrawable(defaultBackground)

    // The single button always closes the dialog.
    btnYES.setOnClickListener{
        view: View -> closeDialog(dialog, view)
    }
    dialog.show()
    return dialog
}

private fun closeDialog(dialog: Dialog, view: View) {
    dialog.dismiss()
}

// Returns n distinct values from lo..hi in random order.
fun randomSample(lo: Int, hi: Int, n: Int) : IntArray {
    // Builds every value from lo to hi inclusive, so lo=1, hi=5 gives [1,2,3,4,5]. If hi is below
    // lo the list is empty.
    val ll = ArrayList<Int>()
    for(i in lo until hi + 1) ll.add(i)
    ll.shuffle()
    // n must not exceed hi - lo + 1, or ll[i] throws IndexOutOfBoundsException. With lo=1, hi=5,
    // n=3 the result is the first three shuffled values, e.g. [4,1,5]. n=0 returns an empty array.
    val result = IntArray(n)
    for(i in 0 until n) result[i] = ll[i]
    return result
}

private var selectedLesson: Int = 0

fun setSelectedLesson(lesson: Int) {
    selectedLesson = lesson
}
private var active = false

fun setActive(act: Boolean) {
    active = act
}
fun isActive(): Boolean {
    return active
}
fun getTopicTitle(lesson: Int) : String {
    var title = ""
    // Valid lessons are 1 to 19; any other number returns an empty string.
    when(lesson) {
        1 -> title = "What's your name?"
        2 -> title = "Greetings"
        3 -> title = "Goodbye"
        4 -> title = "Describing people"
        5 -> title = "Ask about things"
        6 -> title = "Possessives"
        7 -> title = "Colors"
        8 -> title = "My favorite things"
        9 -> title = "Talking about jobs"
        10 -> title = "Yes/No questions"
        11 -> title = "How old are you?"
        12 -> title = "How many?"
        13 -> title = "How much?"
        14 -> title = "Can you do it?"
        15 -> title = "Asking people to do things"
        16 -> title = "Make requests"
        17 -> title = "Asking and telling the time"
        18 -> title = "How is the weather?"
        19 -> title = "There is. There are"
    }
    return title
}
fun getLessonFileName(lesson: Int) : String {
    var title = ""
    // Numbers must match getTopicTitle, so lesson n maps to both its title and its "n_…txt" file.
    // Unknown lessons return "".
    when(lesson) {
        1 -> title = "1_introduction.txt"
        2 -> title = "2_greetings.txt"
        3 -> title = "3_goodbye.txt"
        4 -> title = "4_describing.txt"
        5 -> title = "5_ask.txt"
        6 -> title = "6_possessives.txt"
        7 -> title = "7_colors.txt"
        8 -> title = "8_favourite.txt"
        9 -> title = "9_jobs.txt"
        10 -> title = "10_yesno.txt"
        11 -> title = "11_howold.txt"
        12 -> title = "12_howmany.txt"
        13 -> title = "13_howmuch.txt"
        14 -> title = "14_canyoudoit.txt"
        15 -> title = "15_asktodo.txt"
        16 -> title = "16_request.txt"
        17 -> title = "17_time.txt"
        18 -> title = "18_weather.txt"
        19 -> title = "19_there.txt"
    }
    return title
}

val enterLeftAnimation = Techniques.BounceInLeft
val enterRightAnimation = Techniques.BounceInRight
val exitLeftAnimation = Techniques.SlideOutLeft
val exitRightAnimation = Techniques.SlideOutRight
fun getTopicImageFile(topic: String): String {
    var result = ""
    // Matching ignores case, so "family" and "FAMILY" both match. Unknown topics return "".
    if(topic.toLowerCase() == "PartsOfHorse".toLowerCase()) result = "parts_of_horse.png"
    else if(topic.toLowerCase() == "Family".toLowerCase()) result = "family.png"
    else if(topic.toLowerCase() == "SolarSystem".toLowerCase()) result = "solar_system.png"
    return result
}
fun getTopicFolderName(topic: String): String {
    var result = ""
    // Topics are compared the same way as in getTopicImageFile; both lists must hold the same
    // names.
    if(topic.toLowerCase() == "PartsOfHorse".toLowerCase()) result = "horse"
    else if(topic.toLowerCase() == "Family".toLowerCase()) result = "family"
    else if(topic.toLowerCase() == "SolarSystem".toLowerCase()) result = "solarsystem"
    return result
}

fun getScreenLocation(view: View): IntArray? {
    val location = IntArray(2)
    // Fills location with the view's top-left corner as [x, y] in screen pixels. The result is
    // never null despite the nullable return type.
    view.getLocationOnScreen(location)
    return location
}

// Each of these reads the word list from the file that belongs to the topic.
fun getTopicWords(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun loadTopicWords(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun readTopicWords(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun fetchTopicWords(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun getTopicVocab(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun loadTopicVocab(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun readTopicVocab(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun fetchTopicVocab(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun getTopicEntries(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun readTopicEntries(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}

fun fetchTopicEntries(pActivity: Context, topic: String): ArrayList<VocabItem> {
    return loadVocabList(pActivity, getTopicFileName(topic), topic)
}
