package app.vocab

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.Random

public fun showUpgradeDialog(context: Context) : Dialog
{
    val dialog = Dialog(context, com.ixtebex.italianforkid.R.style.CustomDialog)
    dialog.setContentView(com.ixtebex.italianforkid.R.layout.dialog_upgrade)
    val messageText = dialog.findViewById(com.ixtebex.italianforkid.R.id.message) as TextView
    messageText.setTypeface(FontLoader.load("fonts/Dosis-Regular.ttf", context))
    var btn = dialog.findViewById(com.ixtebex.italianforkid.R.id.btnYES) as TextView
    btn.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", context))
    // btn is reused: btnYES only gets its typeface, and only btnNO is given a click listener here,
    // which dismisses the dialog.
    btn = dialog.findViewById(com.ixtebex.italianforkid.R.id.btnNO) as TextView
    btn.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", context))
    btn.setOnClickListener { view -> dismissDialog(dialog, view) }

    val relDialog = dialog.findViewById(com.ixtebex.italianforkid.R.id.relDialog) as RelativeLayout
    // Fixed height of 110 dp, converted to pixels for this device's density.
    relDialog.getLayoutParams().height = dpToPixels(context, 110)
    // A transparent window background means only the layout's own drawn area shows around the
    // content.
    dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    dialog.show()


    // The dialog is already showing when returned, so the caller can attach more listeners or
    // dismiss it.
    return dialog

}

public fun getTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

public fun getDrawableId(context: Context,
name: String) : Int{
    // getIdentifier returns 0 when no drawable has this name.
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName())
}

public fun loadTopicWords2(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}


private fun dismissDialog(dialog: Dialog, view: View): Unit {
    dialog.dismiss()
}

public fun getCounter() : Int{
    return counter
}

public fun showVocabDialog(context: Context,
pObj: VocabWord) {

    val vocabDialog = Dialog(context)
    vocabDialog.setContentView(com.ixtebex.italianforkid.R.layout.vocab_dialog)
    // The dialog title is the word itself.
    vocabDialog.setTitle(pObj.word)

    val  imageView = vocabDialog.findViewById(com.ixtebex.italianforkid.R.id.image) as ImageView
    loadVocabImageView(context, imageView, pObj.imageName)

    val  dialogButton = vocabDialog.findViewById(com.ixtebex.italianforkid.R.id.dialogButtonOK) as Button
    // if button is clicked, close the custom dialog
    dialogButton.setOnClickListener { view -> closeDialog2(vocabDialog, view) }

    vocabDialog.show()

}

public fun loadTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

public fun pickRandomWord(context: Context,
exceptTopic: String,
exceptWords: ArrayList<VocabWord>) : VocabWord?{
    val topicStrings = ArrayList<String>()
    for (entry in Topic.values()) {
        // Alphabet is never picked. Names are lower-cased to match the topic keys passed to
        // wordsForTopic.
        if (entry == Topic.Alphabet) {
            continue
        }
        topicStrings.add(entry.name.toLowerCase().trim())
    }
    // Only the first case-insensitive match is removed. An exceptTopic that matches nothing leaves
    // every topic eligible.
    for (i in 0..(topicStrings.size - 1)) {
        if (topicStrings.get(i).equals(exceptTopic, true)) {
            topicStrings.removeAt(i)
            break
        }
    }
    val rand = Random()
    val topic = topicStrings.get(rand.nextInt(topicStrings.size))
    val words = wordsForTopic(context, topic)
    if (words == null) {
        return null
    }
    var tries = 0
    var idx: Int
    // retry up to 10 times to avoid words that are already excluded
    do {
        tries++
        idx = rand.nextInt(words.size)
        var dup = false
        for (word in exceptWords) {
            if (word.word.equals(words.get(idx).word, true)) {
                dup = true
                break
            }
        }
        if (!dup) {
            break
        }
    } while (tries < 10)
    // After 10 tries the last pick is returned even if it is in exceptWords, so a duplicate can
    // still come back.
    val word = words.get(idx)
    return word
}

public fun speakText(text: String,
speech: TextToSpeech?) : Unit{
    if (speech == null) {
        return
    }
    // Engine errors are swallowed, so a failed or null engine just stays silent.
    try {
        // API 21 added the speak overload that takes a Bundle and an utterance id; older devices
        // only have the three-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            // 0.65 is slower than the normal rate of 1.0. QUEUE_FLUSH drops anything still queued,
            // so each call replaces the previous utterance.
            speech.setSpeechRate(0.65f)
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            speech.setSpeechRate(0.65f)
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null)
        }
    } catch (e: Exception) {
        // ignored
    }
}

public fun getCharacterImageName(character: Int) : String{
    var id = "alien_1"
    // Values outside 1..45 keep the default "alien_1", the same as 1.
    when (character) {
        1 -> id = "alien_1"
        2 -> id = "ball_1"
        3 -> id = "ball_2"
        4 -> id = "cake_1"
        5 -> id = "cake_2"
        6 -> id = "cap"
        7 -> id = "captain_america"
        8 -> id = "carrot"
        9 -> id = "cup_1"
        10 -> id = "cup_2"
        11 -> id = "helicopter"
        12 -> id = "hotairballoon"
        13 -> id = "house_1"
        14 -> id = "house_2"
        15 -> id = "ironman"
        16 -> id = "kid_1"
        17 -> id = "kid_2"
        18 -> id = "kid_3"
        19 -> id = "popsicle"
        20 -> id = "superboy"
        21 -> id = "supergirl_1"
        22 -> id = "supergirl_2"
        23 -> id = "supergirl"
        24 -> id = "superman"
        25 -> id = "xmas_ornament_ball_1"
        26 -> id = "xmas_santa"
        27 -> id = "xmas_tree"
        28 -> id = "castle"
        29 -> id = "clown"
        30 -> id = "dragon"
        31 -> id = "fairy"
        32 -> id = "mushroom_house"
        33 -> id = "princess"
        34 -> id = "pumpkin_house"
        35 -> id = "pumpkin"
        36 -> id = "robot_1"
        37 -> id = "robot_2"
        38 -> id = "robot_3"
        39 -> id = "spaceship_1"
        40 -> id = "spaceship_2"
        41 -> id = "witch"
        42 -> id = "balloon"
        43 -> id = "island_1"
        44 -> id = "island"
        45 -> id = "plane"
    }
    return id
}

private fun closeDialog2(dialog: Dialog, view: View): Unit {

    dialog.dismiss()

}

public fun fetchTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

public fun getS3ImageName(character: Int) : String{
    // The result is always prefixed "s3_", e.g. 14 gives "s3_zeus". Values outside 1..18 fall back
    // to "s3_bike".
    return "s3_" + (when (character) {
        1 -> "bike"
        2 -> "boat"
        3 -> "boy_1"
        4 -> "car"
        5 -> "egypt_1"
        6 -> "egypt_2"
        7 -> "flower_1"
        8 -> "flower_2"
        9 -> "flower_3"
        10 -> "plant_1"
        11 -> "plant_2"
        12 -> "queen"
        13 -> "witch"
        14 -> "zeus"
        15 -> "bag"
        16 -> "kite"
        17 -> "truck"
        18 -> "vase"
        else -> "bike"
    })
}

public fun listTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

// all topics except the alphabet, sorted by name ignoring case
public fun getSortedTopicItems() : ArrayList<TopicItem>{
    val topics = ArrayList<TopicItem>()
    topics.add(TopicItem(Topic.Numbers))
    topics.add(TopicItem(Topic.Shapes))
    topics.add(TopicItem(Topic.Colors))
    topics.add(TopicItem(Topic.DaysOfWeek))
    topics.add(TopicItem(Topic.Months))
    topics.add(TopicItem(Topic.BodyParts))
    topics.add(TopicItem(Topic.Family))
    topics.add(TopicItem(Topic.Animals))
    topics.add(TopicItem(Topic.Insects))
    topics.add(TopicItem(Topic.Emotions))
    topics.add(TopicItem(Topic.Fruits))
    topics.add(TopicItem(Topic.Food))
    topics.add(TopicItem(Topic.Drinks))
    topics.add(TopicItem(Topic.Vegetables))
    topics.add(TopicItem(Topic.Nature))
    topics.add(TopicItem(Topic.Flowers))
    topics.add(TopicItem(Topic.Transport))
    topics.add(TopicItem(Topic.Technology))
    topics.add(TopicItem(Topic.ClothesAndAccessories))
    topics.add(TopicItem(Topic.Sport))
    topics.add(TopicItem(Topic.Appliances))
    topics.add(TopicItem(Topic.Bathroom))
    topics.add(TopicItem(Topic.LivingRoom))
    topics.add(TopicItem(Topic.Verbs))
    topics.add(TopicItem(Topic.Occupations))
    topics.add(TopicItem(Topic.School))
    topics.add(TopicItem(Topic.Graduation))
    topics.add(TopicItem(Topic.Places))
    topics.add(TopicItem(Topic.Kitchen))
    topics.add(TopicItem(Topic.Weather))
    topics.add(TopicItem(Topic.Flags))
    topics.add(TopicItem(Topic.Health))
    topics.add(TopicItem(Topic.Medicine))
    topics.add(TopicItem(Topic.Christmas))
    topics.add(TopicItem(Topic.Easter))
    topics.add(TopicItem(Topic.Halloween))
    topics.add(TopicItem(Topic.MusicalInstruments))
    topics.add(TopicItem(Topic.ChildrenBedroom))
    topics.add(TopicItem(Topic.CleaningSupplies))
    topics.add(TopicItem(Topic.Containers))
    topics.add(TopicItem(Topic.SpecialEvents))
    topics.add(TopicItem(Topic.Stationery))
    topics.add(TopicItem(Topic.Tools))
    topics.add(TopicItem(Topic.Landform))
    topics.add(TopicItem(Topic.Camping))
    topics.add(TopicItem(Topic.Winter))
    topics.add(TopicItem(Topic.Plants))
    topics.add(TopicItem(Topic.SeaAnimals))
    topics.add(TopicItem(Topic.Toys))
    topics.add(TopicItem(Topic.Shops))
    topics.add(TopicItem(Topic.AmusementPark))
    // The comparison is on lower-cased names so capitalisation does not affect the order. The
    // sorted List is copied into a new ArrayList to match the return type.
    return ArrayList(topics.sortedWith(compareBy { it.name.toLowerCase() }))
}

public fun splitBitmap(src: Bitmap,
pieces: Int) : ArrayList<BitmapFrame>{
    val bitmaps = ArrayList<BitmapFrame>()
    try
    {
        // Integer division drops leftover pixels, so right and bottom edges may be cut off. A
        // pieces of 0 throws on division, and any failure is rethrown as a plain "split error".
        val width = src.getWidth() / pieces
        // Tiles use the same size for both sides, so each one is square.
        val height = src.getWidth() / pieces
        var yCoord = 0
        var yCount = 0
        for (i in 0..(pieces - 1)) {
            var xCoord = 0
            for (j in 0..(pieces - 1)) {
                val dstBmp = Bitmap.createBitmap(src, xCoord, yCoord, width, height) //split bitmap with width,height and x,y coordinate
                // Frames are numbered row by row, left to right. With a 300 px wide source and
                // pieces = 3, you get 9 tiles of 100 px, indexed 0..8.
                bitmaps.add(BitmapFrame(yCount, dstBmp, false))
                yCount += 1
                xCoord += width
            }
            yCoord += height
        }
        return bitmaps
    }
    catch (e: Exception) {
        throw Exception("split error")
    }
}

public fun readTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

/**
 * Readable from outside this file only through getCounter.
 */
private var counter: Int = 0
