/*
 * Reads the app's text assets (word lists, course maps, country quizzes, characters, compound
 * words, expression lessons) and turns them into model objects. Most readers follow one pattern:
 * open a file under "data/", skip empty lines and lines starting with "//", split each line on
 * '|', and build one object per line. wordsForTopic maps a topic name to a word list, and every
 * branch ends in loadWordsFromAssets reading data/<lower-case topic>.txt. Alongside sit helpers
 * for audio and text-to-speech playback, Glide image loading, dialogs, confetti and YoYo
 * animations, and lookup tables keyed by number. Process-wide state lives in top-level variables:
 * counter is set by setCounter and drained by accumulateHours; the database handle stays null
 * until initDatabase runs; the active flag is read and written only through its accessors.
 */
@file:JvmName("VocabUtilsKt")

package app.vocab

import android.animation.Animator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.speech.tts.TextToSpeech
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.language.CharacterItem
import app.language.CompoundPart
import app.language.CompoundWord
import app.language.CountryQuiz
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdSize
import com.ixtebex.italianforkid.R
import com.ixtebex.italianforkid.funnyui.VocabMapForm
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.Random
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

// Vocabulary utilities: loading word lists for courses and topics from the app's assets
// and files, and computing an adaptive banner size.

// ===== LOADERS =====

fun loadCourseWords(context: Context, courseLevel: Int): ArrayList<VocabWord> {
    // Turns a course level into a word-file name, for example level 3 gives "animals_1.txt". Any
    // level outside 1..80 falls to the else branch and gives an empty file name.
    val file = when (courseLevel) {
        1 -> "colors_1.txt"
        2 -> "colors_2.txt"
        3 -> "animals_1.txt"
        4 -> "shapes_1.txt"
        5 -> "shapes_2.txt"
        6 -> "bodyparts.txt"
        7 -> "daysofweek.txt"
        8 -> "months.txt"
        9 -> "food_1.txt"
        10 -> "fruits_1.txt"
        11 -> "fruits_2.txt"
        12 -> "food_2.txt"
        13 -> "clothes_1.txt"
        14 -> "drinks.txt"
        15 -> "emotions.txt"
        16 -> "family.txt"
        17 -> "animals_2.txt"
        18 -> "clothes_2.txt"
        19 -> "fruits_3.txt"
        20 -> "appliances.txt"
        21 -> "clothes_3.txt"
        22 -> "kitchen_1.txt"
        23 -> "animals_3.txt"
        24 -> "kitchen_2.txt"
        25 -> "bathroom.txt"
        26 -> "livingroom.txt"
        27 -> "halloween.txt"
        28 -> "insects.txt"
        29 -> "animals_4.txt"
        30 -> "nature_1.txt"
        31 -> "nature_3.txt"
        32 -> "nature_2.txt"
        33 -> "places_1.txt"
        34 -> "places_2.txt"
        35 -> "animals_5.txt"
        36 -> "school_1.txt"
        37 -> "school_2.txt"
        38 -> "sea_animals.txt"
        39 -> "summer_time.txt"
        40 -> "weather.txt"
        41 -> "technology_1.txt"
        42 -> "technology_2.txt"
        43 -> "transport.txt"
        44 -> "vegetables_1.txt"
        45 -> "vegetables_2.txt"
        46 -> "verbs_1.txt"
        47 -> "verbs_2.txt"
        48 -> "xmas.txt"
        49 -> "easter.txt"
        50 -> "graduation.txt"
        51 -> "health.txt"
        52 -> "occupations_1.txt"
        53 -> "occupations_2.txt"
        54 -> "sports_1.txt"
        55 -> "sports_2.txt"
        56 -> "musical_instruments_1.txt"
        57 -> "musical_instruments_2.txt"
        58 -> "medicine.txt"
        59 -> "flags_1.txt"
        60 -> "flags_2.txt"
        61 -> "landmarks.txt"
        62 -> "healthy_breakfast.txt"
        63 -> "fairy_tales_1.txt"
        64 -> "fairy_tales_2.txt"
        65 -> "children_bedroom.txt"
        66 -> "cleaning_supplies.txt"
        67 -> "containers.txt"
        68 -> "special_events.txt"
        69 -> "tools_1.txt"
        70 -> "tools_2.txt"
        71 -> "camping_1.txt"
        72 -> "camping_2.txt"
        73 -> "winter.txt"
        74 -> "plants_1.txt"
        75 -> "plants_2.txt"
        76 -> "toys_1.txt"
        77 -> "toys_2.txt"
        78 -> "shops.txt"
        79 -> "amusement_park_1.txt"
        80 -> "amusement_park_2.txt"

        else -> ""
    }
    return loadWordsFromAssets(context, "vocab_course/" + file, file)
}

/**
 * Maps the topic to data/<lower-case topic>.txt through fileForTopic and tags each word with topic
 * exactly as the caller spelled it. Many of the named wrappers below, and every per-topic loader
 * at the end, come down to this call.
 */
fun loadTopicWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val filename = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, filename, topic)
}

/**
 * Has the same effect as loadTopicWords. wordsForTopic uses it for CleaningSupplies.
 */
fun cleaningSupplyWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val filename = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, filename, topic)
}

// Reads all lines of a file in the app's internal files directory; null if reading fails.
fun readFileLines(context: Context, pFileName: String): List<String>? {
    // readLines decodes the whole file as UTF-8. Any exception, including a missing file, gives
    // null, while an existing empty file gives an empty list, so callers can tell "no file" apart
    // from "no lines".
    return try {
        File(context.filesDir.path + File.separator + pFileName).readLines()
    } catch (e: Exception) {
        null
    }
}

/**
 * Has the same effect as loadTopicWords. wordsForTopic uses it for ClothesAndAccessories.
 */
fun clothesWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val filename = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, filename, topic)
}

// ===== GENERAL UTILITIES =====

fun adaptiveBannerSize(activity: Activity): AdSize {
    // The screen width is converted from pixels to dp, because the adaptive banner API takes its
    // width in dp.
    val display = activity.windowManager.defaultDisplay
    val outMetrics = android.util.DisplayMetrics()
    display.getMetrics(outMetrics)
    val density = outMetrics.density
    // Worked example: 1080 px at density 2.625 is 411.43 dp, and toInt truncates that to 411. The
    // ad library then picks an anchored banner height for that width in the current orientation.
    val adWidth = (outMetrics.widthPixels / density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
}

/**
 * Has the same effect as loadTopicWords. wordsForTopic uses it for Christmas.
 */
fun christmasWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val filename = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, filename, topic)
}

/**
 * Has the same effect as loadTopicWords. wordsForTopic uses it for Winter.
 */
fun winterWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val filename = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, filename, topic)
}

// Each line holds '|'-separated fields; an optional fifth field lists translations
// as "lang=text" pairs joined by '&'.
fun loadWordsFromAssets(context: Context, fileName: String, topic: String): ArrayList<VocabWord> {
    val result = ArrayList<VocabWord>()
    // The whole asset is read into memory and its reader closed by use before any parsing starts.
    // A missing asset makes open throw, and nothing here catches that.
    val lines = context.assets.open("data/$fileName").bufferedReader().use { it.readLines() }
    for (line in lines) {
        // An empty line or one whose trimmed text starts with "//" is skipped. A line of spaces
        // only has a length above zero, so it is not skipped by this check.
        if (line.length > 0 && !line.trim().startsWith("//")) {
            // Kotlin's split with a String argument splits on the literal '|', not on a regex. The
            // whole line is trimmed first, and then each field is trimmed again below.
            val parts = line.trim().split("|")
            val p = parts.toTypedArray()
            // The first four fields go to VocabWord in file order. A line with fewer than four
            // fields makes p[3] throw ArrayIndexOutOfBoundsException; it is not caught, so one
            // short line ends the whole load.
            val vw = VocabWord(context, p[0].trim(), p[1].trim(), p[2].trim(), p[3].trim())
            vw.setTopic(topic)

            // Worked example: for "a|b|c|d|es=gato & fr=chat", p[4] splits on '&' into "es=gato "
            // and " fr=chat". Each part splits on '='. The code is trimmed and matched, and ss[1]
            // is passed untrimmed, so "gato " keeps its trailing space.
            if (p.size >= 5) {
                val p5 = p[4].trim().split("&").toTypedArray()
                for (s in p5) {
                    val ss = s.split("=").toTypedArray()
                    val lang = ss[0].trim()
                    // Codes are matched ignoring case. A code not listed here matches no branch
                    // and is dropped silently, because the when has no else. A pair with no '='
                    // makes ss[1] throw.
                    when {
                        lang.equals("pl", ignoreCase = true) -> vw.setPolish(ss[1])
                        lang.equals("es", ignoreCase = true) -> vw.setSpanish(ss[1])
                        lang.equals("fr", ignoreCase = true) -> vw.setFrench(ss[1])
                        lang.equals("vi", ignoreCase = true) -> vw.setVietnamese(ss[1])
                        lang.equals("ar", ignoreCase = true) -> vw.setArabic(ss[1])
                        lang.equals("id", ignoreCase = true) -> vw.setIndonesian(ss[1])
                        lang.equals("ru", ignoreCase = true) -> vw.setRussian(ss[1])
                        lang.equals("de", ignoreCase = true) -> vw.setGerman(ss[1])
                        lang.equals("pt", ignoreCase = true) -> vw.setPortuguese(ss[1])
                        lang.equals("ja", ignoreCase = true) -> vw.setJapanese(ss[1])
                        lang.equals("ko", ignoreCase = true) -> vw.setKorean(ss[1])
                        lang.equals("it", ignoreCase = true) -> vw.setItalian(ss[1])
                        lang.equals("tr", ignoreCase = true) -> vw.setTurkish(ss[1])
                        lang.equals("ms", ignoreCase = true) -> vw.setMalay(ss[1])
                        lang.equals("th", ignoreCase = true) -> vw.setThai(ss[1])
                        lang.equals("po", ignoreCase = true) -> vw.setPo(ss[1])
                        lang.equals("nl", ignoreCase = true) -> vw.setDutch(ss[1])
                        lang.equals("sv", ignoreCase = true) -> vw.setSwedish(ss[1])
                        lang.equals("ro", ignoreCase = true) -> vw.setRomanian(ss[1])
                        lang.equals("hi", ignoreCase = true) -> vw.setHindi(ss[1])
                        lang.equals("cs", ignoreCase = true) -> vw.setCzech(ss[1])
                        lang.equals("cns", ignoreCase = true) -> vw.setChineseSimplified(ss[1])
                        lang.equals("cnt", ignoreCase = true) -> vw.setChineseTraditional(ss[1])
                        lang.equals("nb", ignoreCase = true) -> vw.setNorwegian(ss[1])
                        lang.equals("da", ignoreCase = true) -> vw.setDanish(ss[1])
                        lang.equals("fi", ignoreCase = true) -> vw.setFinnish(ss[1])
                        lang.equals("gr", ignoreCase = true) -> vw.setGreek(ss[1])
                        lang.equals("he", ignoreCase = true) -> vw.setHebrew(ss[1])
                        lang.equals("bn", ignoreCase = true) -> vw.setBengali(ss[1])
                        lang.equals("uk", ignoreCase = true) -> vw.setUkrainian(ss[1])
                        lang.equals("hu", ignoreCase = true) -> vw.setHungarian(ss[1])
                    }
                }
            }

            // Only words that VocabWord itself does not judge invalid reach the result. The file
            // order is kept.
            if (!vw.isInvalid()) {
                result.add(vw)
            }
        }
    }
    return result
}

fun fetchTopicItems(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun setNewSignFlag(context: Context, versionName: String, newValue: Boolean) {
    // One shared-preferences file holds a boolean flag per version name, under the key
    // "VocabCourseNewSign_Value_" + versionName.
    val prefs = context.getSharedPreferences(
        "VocabCourseNewSign",
        Context.MODE_PRIVATE
    )
    val edit = prefs.edit()
    val key = "VocabCourseNewSign_Value_" + versionName
    edit.putBoolean(key, newValue)
    // commit() writes synchronously on the calling thread, unlike apply(); its boolean result is
    // not read.
    edit.commit()
}

fun loadCourses(context: Context): ArrayList<VocabMapForm.VocabItem> {
    // Alternates 1 and 2 across accepted course lines: the first course gets 1, the second 2, the
    // third 1 again. Skipped comment lines do not flip it.
    var color = true
    val result = ArrayList<VocabMapForm.VocabItem>()
    val lines = context.assets.open("data/vocab_course/_course.txt").bufferedReader().use { it.readLines() }
    for (line in lines) {
        if (line.length > 0 && !line.trim().startsWith("//")) {
            // Unlike the word loader, the fields of a course line are not trimmed one by one; only
            // the line as a whole is trimmed.
            val p = line.trim().split("|").toTypedArray()

            // Seventh field: localized names as "key=value" pairs joined by '%'
            val names = HashMap<String, String>()
            // Worked example: "en=Colors%es=Colores" becomes {en=Colors, es=Colores}. A repeated
            // key keeps the later value, and a pair with no '=' makes keyValue[1] throw.
            val pairs = p[6].split("%").toTypedArray()
            for (pair in pairs) {
                val keyValue = pair.split("=").toTypedArray()
                names[keyValue[0]] = keyValue[1]
            }

            // Fields 0 and 1 must be integers, or toInt throws NumberFormatException. Fields 2 to
            // 5 are passed as read, the colour slot gets 1 or 2, and the two following strings are
            // empty.
            val vi = VocabMapForm.VocabItem(
                p[0].toInt(), p[1].toInt(), p[2], p[3], p[4],
                p[5], if (color) 1 else 2, "", "", names
            )

            result.add(vi)
            color = !color
        }
    }
    return result
}

/**
 * Only the exact strings "avatar 1" to "avatar 37" map to "avatar_N". Any other spelling, case or
 * spacing gives "". The pairs are the same as those loadAvatarOptions builds.
 */
fun avatarNameToKey(avatarName: String): String {
    return when (avatarName) {
        "avatar 1" -> "avatar_1"
        "avatar 2" -> "avatar_2"
        "avatar 3" -> "avatar_3"
        "avatar 4" -> "avatar_4"
        "avatar 5" -> "avatar_5"
        "avatar 6" -> "avatar_6"
        "avatar 7" -> "avatar_7"
        "avatar 8" -> "avatar_8"
        "avatar 9" -> "avatar_9"
        "avatar 10" -> "avatar_10"
        "avatar 11" -> "avatar_11"
        "avatar 12" -> "avatar_12"
        "avatar 13" -> "avatar_13"
        "avatar 14" -> "avatar_14"
        "avatar 15" -> "avatar_15"
        "avatar 16" -> "avatar_16"
        "avatar 17" -> "avatar_17"
        "avatar 18" -> "avatar_18"
        "avatar 19" -> "avatar_19"
        "avatar 20" -> "avatar_20"
        "avatar 21" -> "avatar_21"
        "avatar 22" -> "avatar_22"
        "avatar 23" -> "avatar_23"
        "avatar 24" -> "avatar_24"
        "avatar 25" -> "avatar_25"
        "avatar 26" -> "avatar_26"
        "avatar 27" -> "avatar_27"
        "avatar 28" -> "avatar_28"
        "avatar 29" -> "avatar_29"
        "avatar 30" -> "avatar_30"
        "avatar 31" -> "avatar_31"
        "avatar 32" -> "avatar_32"
        "avatar 33" -> "avatar_33"
        "avatar 34" -> "avatar_34"
        "avatar 35" -> "avatar_35"
        "avatar 36" -> "avatar_36"
        "avatar 37" -> "avatar_37"
        else -> ""
    }
}

fun currentAvatarKey(context: Context): String {
    // Reads the stored avatar name from Prefs and converts it. A stored name outside the table
    // gives "".
    return avatarNameToKey(Prefs.getAvatar(context))
}

fun listTopicItems(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun itemsForTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

/**
 * The play-time counter: units not yet turned into hours. setCounter sets it,
 * getCounter reads it, accumulateHours moves whole hours into Prefs. Process-wide, shared by every
 * caller.
 */
private var counter = 0

fun hasPermissions(context: Context, vararg permissions: String): Boolean {
    // Below API 23 runtime permissions do not exist, so the method returns true without checking.
    // With no permissions passed it also returns true. Otherwise it stops at the first permission
    // that is not granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
    }
    return true
}

fun isNetworkConnected(pContext: Context): Boolean {
    val connectivityManager = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no default network. The result is true only when a
    // network exists and reports itself connected.
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

// Puts the words not found in passedWords (case-insensitive) before the passed ones.
fun sortPassedWordsLast(passedWords: ArrayList<String>, data: ArrayList<VocabWord>): ArrayList<VocabWord> {
    // Reordering happens only when passedWords is non-empty and shorter than data. Otherwise the
    // same data list is returned untouched, even if some passed entries match nothing.
    if (passedWords.size > 0 && passedWords.size < data.size) {
        val list = ArrayList<VocabWord>()
        // list is filled only after both groups are complete. If anything inside the loop throws,
        // the catch swallows it and an empty list is returned.
        try {
            val notPassed = ArrayList<VocabWord>()
            val passed = ArrayList<VocabWord>()
            for (word in data) {
                val text = word.getWord()
                var found = false
                // Worked example: data [cat, dog, sun] with passedWords ["DOG"] gives [cat, sun,
                // dog]. Each group keeps its original order, and a match ignores case.
                for (passedWord in passedWords) {
                    if (passedWord.equals(text, true)) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    notPassed.add(word)
                } else {
                    passed.add(word)
                }
            }
            list.addAll(notPassed)
            list.addAll(passed)
        } catch (_: Exception) {
        }
        return list
    }
    return data
}

/**
 * The player must already have a data source. Both listeners are set before prepareAsync, so the
 * prepared callback cannot be missed. The player starts when prepared and releases itself on
 * completion, so the caller must not use it afterwards.
 */
fun playAudioAsync(player: MediaPlayer) {
    try {
        player.setOnCompletionListener { mp -> releasePlayer(mp) }
        player.setOnPreparedListener { mp -> startPlayer(mp) }
        // prepareAsync throws IllegalStateException if the player is in the wrong state. The catch
        // below swallows that, and no sound plays.
        player.prepareAsync()
    } catch (_: Exception) {
    }
}

private fun releasePlayer(mp: MediaPlayer) {
    // A released MediaPlayer cannot be prepared or started again; a new instance is needed.
    mp.release()
}

private fun startPlayer(mp: MediaPlayer) {
    mp.start()
}

/**
 * applyDimension gives a Float, and toInt truncates it: 10 dp at density 2.625 is 26.25, so 26 px.
 */
fun dpToPx(dp: Float, context: Context): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context.resources.displayMetrics
    ).toInt()

/**
 * COMPLEX_UNIT_SP uses the scaled density, so the user's font-size setting changes the result; dp
 * does not.
 */
fun spToPx(sp: Float, context: Context): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        sp,
        context.resources.displayMetrics
    ).toInt()

/**
 * Gives the same result as dpToPx, with an Int argument and the arguments in the other order.
 */
fun dpToPixels(context: Context, dp: Int): Int =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        context.resources.displayMetrics
    ).toInt()

@Throws(Exception::class)
fun loadVocabImage(context: Context, imageName: String): Bitmap {
    val am = context.assets
    return try {
        val bmp = BitmapFactory.decodeStream(am.open("images/vocab/$imageName.png"))
        if (bmp != null) bmp else throw Exception("Image not exists")
    } catch (_: Exception) {
        throw Exception("Image not exists")
    }
}

// Every 120 counted units add one to the stored total.
fun accumulateHours(context: Context) {
    try {
        var hours = Prefs.getHours(context)
        while (counter >= 120) {
            counter -= 120
            hours += 1
        }
        Prefs.setHours(context, hours)
    } catch (_: Exception) { }
}

/**
 * Pads to three digits: 7 gives "007", 42 gives "042". 123 and anything larger come back with all
 * their digits.
 */
fun formatThreeDigits(n: Int): String = when {
    n < 10  -> "00$n"
    n < 100 -> "0$n"
    else    -> n.toString()
}

fun capitalizeSentence(pSentence: String): String {
    // The two indices trim characters up to ' ' from both ends, the same rule String.trim uses.
    // The code then upper-cases the first remaining character.
    var tTmpLowIndex = 0
    var tTmpHighIndex = pSentence.length - 1
    var tTmpCharWasWhiteSpace = true

    // While the flag is set, the low index walks right past leading blanks. The first non-blank
    // clears the flag, and the loop then walks the high index left past trailing blanks, until a
    // non-blank stops it.
    while (tTmpLowIndex <= tTmpHighIndex) {
        if (tTmpCharWasWhiteSpace) {
            if (pSentence[tTmpLowIndex] > ' ') tTmpCharWasWhiteSpace = false else tTmpLowIndex++
        } else {
            if (pSentence[tTmpHighIndex] <= ' ') tTmpHighIndex-- else break
        }
    }

    val tTmpStartToEnd = pSentence.subSequence(tTmpLowIndex, tTmpHighIndex + 1).toString()

    // Worked example: "  hello world " becomes "hello world" and then "Hello world"; only the
    // first character changes. Locale.getDefault() matters: in a Turkish locale 'i' upper-cases to
    // 'İ'.
    return tTmpStartToEnd.substring(0, 1).uppercase(Locale.getDefault()) + tTmpStartToEnd.substring(1)
}

fun splitWords(str: String): Array<String> {
    // Kotlin's Regex.split with limit 0 keeps trailing empty strings, which is why the loop below
    // removes them. Worked example: " a b  " splits to ["", "a", "b", ""] and ends as ["", "a",
    // "b"]; the leading empty string stays.
    val list = "\\s+".toRegex().split(str, 0)
    if (!list.isEmpty()) {
        // Drop trailing empty entries.
        val listIterator = list.listIterator(list.size)
        while (listIterator.hasPrevious()) {
            if (listIterator.previous().length != 0) {
                // previous() moves the cursor back, so after it returns the element at index k,
                // nextIndex() is k. take(k + 1) therefore keeps everything up to and including the
                // last non-empty entry.
                return list.take(listIterator.nextIndex() + 1)
                    .toTypedArray<String>()
            }
        }
    }
    // Reached when every piece is empty, for example for "" or "   ".
    return emptyList<String>().toTypedArray<String>()
}

fun htmlToSpanned(text: String): Spanned {
    // From API 24 the one-argument fromHtml is deprecated. FROM_HTML_MODE_LEGACY keeps its old
    // behaviour, so both branches give the same markup.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(text)
    }
}

fun showKonfettiBurst(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
    try {
        // The emitter point is the centre of posCenterOf in the confetti view's own coordinates:
        // the difference of the two screen positions plus half the target's size. Worked example:
        // view at (0, 200) and a 200×80 target at (100, 500) give (200, 340). The halves use
        // integer division.
        val tTmpViewX = getScreenLocation(konfettiView)[0] * 1.0f
        val tTmpViewY = getScreenLocation(konfettiView)[1] * 1.0f
        val tTmpPosX  = getScreenLocation(posCenterOf)[0] * 1.0f
        val tTmpPosY  = getScreenLocation(posCenterOf)[1] * 1.0f

        // A single burst of 100 squares in all directions (0 to 359 degrees), with speed 4 to 8
        // and a life of 500 ms, fading out.
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(4f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(500L)
            .addShapes(Shape.Square)
            .addSizes(Size(12), Size(16, 6f))
            .setPosition(
                (tTmpPosX - tTmpViewX) + (posCenterOf.width / 2),
                (tTmpPosY - tTmpViewY) + (posCenterOf.height / 2)
            )
            .burst(100)
    } catch (_: Exception) { }
}

fun showKonfettiCelebration(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
    try {
        val tTmpViewX = getScreenLocation(konfettiView)[0] * 1.0f
        val tTmpViewY = getScreenLocation(konfettiView)[1] * 1.0f
        val tTmpPosX  = getScreenLocation(posCenterOf)[0] * 1.0f
        val tTmpPosY  = getScreenLocation(posCenterOf)[1] * 1.0f

        // The same burst as showKonfettiBurst with two extra colours and a 2000 ms life, so the
        // particles travel farther before fading.
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.WHITE, Color.RED)
            .setDirection(0.0, 359.0)
            .setSpeed(4f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.Square)
            .addSizes(Size(12), Size(16, 6f))
            .setPosition(
                (tTmpPosX - tTmpViewX) + (posCenterOf.width / 2),
                (tTmpPosY - tTmpViewY) + (posCenterOf.height / 2)
            )
            .burst(100)
    } catch (_: Exception) { }
}

fun showConfettiRain(konfettiView: KonfettiView) {
    try {
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(6f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(4000L)
            .addShapes(Shape.Circle, Shape.Square)
            .addSizes(Size(12))
            .setPosition(-50f, konfettiView.width + 50f, -50f, -50f)
            .streamFor(200, 3000L)
    } catch (_: Exception) { }
}

fun showConfettiShortRain(konfettiView: KonfettiView) {
    try {
        // A shorter rain than showConfettiRain: 100 particles a second for 1.2 seconds, each
        // living 2 seconds.
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(6f, 8f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.Circle, Shape.Square)
            .addSizes(Size(12))
            .setPosition(-50f, konfettiView.width + 50f, -50f, -50f)
            .streamFor(100, 1200L)
    } catch (_: Exception) { }
}

fun showKonfettiCustom(
    context: Context,
    konfettiView: KonfettiView,
    posCenterOf: View,
    particleSizeMin: Float,
    particleSizeMax: Float,
    durationMillis: Long,
    shapeSize: Int,
    emitterAmount: Int
) {
    try {
        val tTmpViewX  = getScreenLocation(konfettiView)[0] * 1.0f
        val tTmpViewY  = getScreenLocation(konfettiView)[1] * 1.0f
        val tTmpPosX   = getScreenLocation(posCenterOf)[0] * 1.0f
        val tTmpPosY   = getScreenLocation(posCenterOf)[1] * 1.0f

        // particleSizeMin and particleSizeMax feed setSpeed, so they set the speed range. The
        // particle size comes from shapeSize alone, and emitterAmount is the number of particles
        // in the burst.
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
            .setDirection(0.0, 359.0)
            .setSpeed(particleSizeMin, particleSizeMax)
            .setFadeOutEnabled(true)
            .setTimeToLive(durationMillis)
            .addShapes(Shape.Square)
            .addSizes(Size(shapeSize))
            .setPosition(
                (tTmpPosX - tTmpViewX) + (posCenterOf.width / 2),
                (tTmpPosY - tTmpViewY) + (posCenterOf.height / 2)
            )
            .burst(emitterAmount)
    } catch (_: Exception) { }
}

fun animateTada(view: View) {
    try {
        // One Tada run of 600 ms after a 1 s delay. onAnimationEnd starts the finished animator
        // again, so the tada keeps coming back for as long as each run reaches its end; repeat(0)
        // governs only a single run.
        YoYo.with(Techniques.Tada)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(1000)
            .duration(600)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    try { animation.start() } catch (_: Exception) {}
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(view)
    } catch (_: Exception) { }
}

fun animateTadaLoop(view: View) {
    try {
        // Repeats through YoYo.INFINITE with no delay and a 1000 ms cycle, instead of restarting
        // from a listener as animateTada does.
        YoYo.with(Techniques.Tada)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(YoYo.INFINITE)
            .playOn(view)
    } catch (_: Exception) { }
}

fun animateBounce(view: View) {
    try {
        // Follows the same restart-on-end pattern as animateTada, with a Bounce of 400 ms after a
        // 2 s delay.
        YoYo.with(Techniques.Bounce)
            .pivot(YoYo.CENTER_PIVOT, YoYo.CENTER_PIVOT)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(2000)
            .duration(400)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    try { animation.start() } catch (_: Exception) {}
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(view)
    } catch (_: Exception) { }
}

fun playAudio(context: Context, fileName: String, player: MediaPlayer) {
    try {
        // The asset is audio/<lower-case name>.mp3. openFd works only for assets stored
        // uncompressed in the package, and the offset and length locate the file inside it. The
        // player releases itself when playback finishes.
        val afd = context.assets.openFd("audio/${fileName.lowercase(Locale.getDefault())}.mp3")
        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        player.prepareAsync()
        player.setOnCompletionListener { it.release() }
        player.setOnPreparedListener { it.start() }
    } catch (e: Exception) {
        // Playback errors are ignored
    }
}

fun countKindsOf(pType: Int) : Int {
    var count = 0

    // Counts the Topic entries whose id equals pType; it is 0 when none match.
    Topic.values().forEach{
        if( it.id == pType) count++
    }

    return count
}

fun randomInRange(pMin : Int, pMax : Int ) : Int {
    // Both ends are included: randomInRange(3, 5) computes nextInt(3) + 3, which gives 3, 4 or 5.
    // Equal bounds give pMin. pMax below pMin makes nextInt throw IllegalArgumentException,
    // because its bound must be positive.
    return Random().nextInt((pMax + 1) - pMin) + pMin;
}

fun playAudioFrom(context: Context, fileName: String, folder: String, player: MediaPlayer) {
    try {
        // Works like playAudio, but the caller names the asset folder: "<folder>/<lower-case
        // name>.mp3".
        val afd = context.assets.openFd("$folder/${fileName.lowercase(Locale.getDefault())}.mp3")
        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        player.prepareAsync()
        player.setOnCompletionListener { it.release() }
        player.setOnPreparedListener { it.start() }
    } catch (e: Exception) {
        // Playback errors are ignored
    }
}

fun countDataLines(context: Context, fileName: String): Int {
    var count = 0
    // The filters match the skip rule of loadWordsFromAssets, so the count is the number of lines
    // that parser would try, before any are dropped as invalid. Lines of spaces only are counted.
    context.assets.open("data/$fileName").bufferedReader().use { it.readLines() }
        .filter { it.isNotEmpty() }
        .filter{ !( it.trim().startsWith("//") ) }
        .forEach {
            count++
        }
    return count
}

fun playItem(context: Context, obj: TopicQuestion, speech: TextToSpeech?, player: MediaPlayer) {
    try {
        // A recorded clip is preferred. When the item has none, its word is spoken with
        // text-to-speech instead, and a null engine means nothing is played.
        if ( !obj.isAudioMissing ) {
            playAudio(context, obj.audioName, player)
        } else {
            speech?.let { speakText(obj.word, it) }
        }
    } catch( e: Exception ) {}
}

/**
 * Has the same effect as loadTopicWords. wordsForTopic uses it for Stationery, and the four
 * functions after it serve SpecialEvents, Alphabet, AmusementPark and Sport.
 */
fun collectTopicItems(pActivity: Context, topic: String) : ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun buildTopicItems(pActivity: Context, topic: String) : ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun getTopicItems(pActivity: Context, topic: String) : ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun getTopicEntries(pActivity: Context, topic: String) : ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun queryTopicItems(pActivity: Context, topic: String) : ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

// Numeric code for a topic: 5 for the alphabet, 11 for a few special topics, 12 otherwise
fun getTopicType(topic: String) : Int {
    // Both sides are lower-cased with the default locale, so "EASTER" and "easter" both give 11.
    // Any topic not named here, including an empty string, gives 12.
    return when (topic.lowercase(Locale.getDefault())) {
        "Alphabet".lowercase(Locale.getDefault())
        -> 5

        "DaysOfWeek".lowercase(Locale.getDefault()),
        "Easter".lowercase(Locale.getDefault()),
        "DailyRoutines".lowercase(Locale.getDefault())
        -> 11

        else -> 12
    }
}

fun countTopicEntries(pThis: Context, topicStr: String) : Int {
    val fileName = fileForTopic(topicStr)
    // Counts data/<lower-case topic>.txt, the file the topic loaders read, using the same skip
    // rule.
    return countEntries(pThis, fileName)
}

fun readTopicItems(pActivity: Context, topic: String): ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun loadTopicItems(pActivity: Context, topic: String): ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun loadTopicList(pActivity: Context, topic: String): ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun openTopicItems(pActivity: Context, topic: String): ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun readTopicFile(context: Context, fileName: String): ArrayList<TopicQuestion> {
    val ret = arrayListOf<TopicQuestion>()

    context.assets.open("data/$fileName").bufferedReader().use { it.readLines() }
        .filter { it.isNotEmpty() }
        .filter{ !( it.trim().startsWith("//") ) }
        .forEach { line ->
            val bits = line.trim().split("|")

            // The first four fields are trimmed and passed in file order. folder is cleared for
            // every item.
            val topicQuestion = TopicQuestion(context, bits[0].trim(), bits[1].trim(), bits[2].trim(), bits[3].trim() )
            topicQuestion.folder = ""

            // A fifth field equal to "1", ignoring case, marks the item as a favourite; any other
            // value leaves the flag false.
            if( bits.size >= 5 ) topicQuestion.isFavorite = bits[4].trim().equals("1", true )

            if( bits.size >= 6 ) {
                // The sixth field holds '&'-joined "key=value" pairs. Only the key "pl" is acted
                // on, and its untrimmed value becomes audioFolder. Other keys are ignored.
                val configs = bits[5].trim().split("&")
                configs.forEach { config ->
                    val item = config.split("=")

                    when {
                        item[0].trim().equals("pl", true ) -> {
                            topicQuestion.audioFolder = item[1]
                        }
                    }
                }
            }
            ret.add(topicQuestion)
        }

    return ret
}

fun countEntries(context: Context, fileName: String): Int {

    var soFar = 0
    // Counts the same lines as countDataLines: non-empty and not starting with "//" once trimmed.
    context.assets.open("data/$fileName")
        .bufferedReader().use { it.readLines() }.filter{ it.isNotEmpty() }
        .filter{ !(it.trim().startsWith("//")) }
        .forEach {
            soFar++
        }

    return soFar
}

var avatarCount = 0

/**
 * These four effects are handed out by getEnterLeftAnimation through getExitRightAnimation: the
 * enter animations bounce in, the exit animations slide out.
 */
private val bounceInLeft = Techniques.BounceInLeft

private val bounceInRight = Techniques.BounceInRight

private val slideOutLeft = Techniques.SlideOutLeft

private val slideOutRight = Techniques.SlideOutRight

fun loadCountryQuizzes(
    context: Context
): ArrayList<CountryQuiz> {

    val list = ArrayList<CountryQuiz>()

    // useLines reads the file lazily and closes the reader when the block ends. return@forEach
    // skips a line without leaving the loop.
    context.assets.open(
        "data/countries/country_quizzes_shuffled.txt"
    ).bufferedReader().useLines { lines ->

        lines.forEach { line ->

            if (line.isBlank() || line.trim().startsWith("//"))
                return@forEach

            // Field 1 is the question, field 2 the correct capital, and fields 3 to 5 the wrong
            // answers. A line with fewer than six fields throws.
            val parts = line.trim().split("|")

            val countryOption = parts[1]
            val capital = parts[2]
            val wrong1 = parts[3]
            val wrong2 = parts[4]
            val wrong3 = parts[5]

            // the correct answer is mixed in among the wrong ones
            val options = arrayListOf(
                wrong1,
                wrong2,
                wrong3,
                capital
            ).apply { shuffle() }

            // The options are shuffled on every load, so the correct answer's position changes
            // between calls. Checking an answer has to compare text with correctAnswer, not a
            // position.
            list.add(
                CountryQuiz(
                    question = countryOption,
                    answers = options,
                    correctAnswer = capital
                )
            )
        }
    }

    return list
}

fun loadItalianCharacters(

    context: Context

): ArrayList<CharacterItem> {

    val list = ArrayList<CharacterItem>()

    context.assets
        .open("data/italian_characters.txt")
        .bufferedReader()
        .useLines { lines ->

            lines.forEach { line ->

                if (line.isEmpty() ||
                    line.trim().startsWith("//")
                ) return@forEach

                // Three fields per line: character, pronunciation and tip, in that order and not
                // trimmed.
                val parts =
                    line.trim().split("|")

                list.add(

                    CharacterItem(

                        character =
                            parts[0],

                        pronunciation =
                            parts[1],

                        tip =
                            parts[2]
                    )
                )
            }
        }

    return list
}

fun loadCompoundWords(

    context: Context

): ArrayList<CompoundWord> {

    val list =
        ArrayList<CompoundWord>()

    context.assets
        .open("data/compoundwords.txt")
        .bufferedReader()
        .useLines { lines ->

            lines.forEach { line ->

                if (line.isEmpty() ||
                    line.trim().startsWith("//")
                ) return@forEach

                // A line needs 13 fields: word, pronunciation, explanation, then three groups of
                // three and two groups of two for the parts. Missing fields make the index throw.
                val parts =
                    line.trim().split("|")

                // Exactly four parts are built for every word. The last two have no third value
                // and get "", and parts left blank in the file become empty strings rather than
                // being dropped.
                val parts2 =
                    arrayListOf(

                        CompoundPart(
                            parts[3],
                            parts[4],
                            parts[5]
                        ),

                        CompoundPart(
                            parts[6],
                            parts[7],
                            parts[8]
                        ),

                        CompoundPart(
                            parts[9],
                            parts[10],
                            ""
                        ),

                        CompoundPart(
                            parts[11],
                            parts[12],
                            ""
                        )
                    )

                list.add(

                    CompoundWord(

                        word =
                            parts[0],

                        parts =
                            parts2,

                        explanation =
                            parts[2],

                        pronunciation =
                            parts[1]
                    )
                )
            }
        }

    return list
}

/**
 * Lists 37 avatars with the same display names and keys that avatarNameToKey maps. The element
 * type allows null, but every entry here is set.
 */
fun loadAvatarOptions(): ArrayList<NamedImage?> =

    arrayListOf(

        NamedImage("avatar 1","avatar_1"),
        NamedImage("avatar 2","avatar_2"),
        NamedImage("avatar 3","avatar_3"),
        NamedImage("avatar 4","avatar_4"),
        NamedImage("avatar 5","avatar_5"),
        NamedImage("avatar 6","avatar_6"),
        NamedImage("avatar 7","avatar_7"),
        NamedImage("avatar 8","avatar_8"),
        NamedImage("avatar 9","avatar_9"),
        NamedImage("avatar 10","avatar_10"),
        NamedImage("avatar 11","avatar_11"),
        NamedImage("avatar 12","avatar_12"),
        NamedImage("avatar 13","avatar_13"),
        NamedImage("avatar 14","avatar_14"),
        NamedImage("avatar 15","avatar_15"),
        NamedImage("avatar 16","avatar_16"),
        NamedImage("avatar 17","avatar_17"),
        NamedImage("avatar 18","avatar_18"),
        NamedImage("avatar 19","avatar_19"),
        NamedImage("avatar 20","avatar_20"),
        NamedImage("avatar 21","avatar_21"),
        NamedImage("avatar 22","avatar_22"),
        NamedImage("avatar 23","avatar_23"),
        NamedImage("avatar 24","avatar_24"),
        NamedImage("avatar 25","avatar_25"),
        NamedImage("avatar 26","avatar_26"),
        NamedImage("avatar 27","avatar_27"),
        NamedImage("avatar 28","avatar_28"),
        NamedImage("avatar 29","avatar_29"),
        NamedImage("avatar 30","avatar_30"),
        NamedImage("avatar 31","avatar_31"),
        NamedImage("avatar 32","avatar_32"),
        NamedImage("avatar 33","avatar_33"),
        NamedImage("avatar 34","avatar_34"),
        NamedImage("avatar 35","avatar_35"),
        NamedImage("avatar 36","avatar_36"),
        NamedImage("avatar 37","avatar_37"),

    )

fun readAssetText(context: Context, fileName: String): String {

    return try {

        // The buffer is sized from available() and filled by one read. String(buffer) decodes with
        // the platform default charset, which on Android is UTF-8. An IOException gives "".
        val inputStream =
            context.assets.open(fileName)

        val size =
            inputStream.available()

        val buffer =
            ByteArray(size)

        inputStream.read(buffer)

        inputStream.close()

        String(buffer)

    } catch (e: IOException) {

        ""

    }
}

@Throws(IOException::class)
fun loadExpressionCourse(

    context: Context,

    lessonNumber: Int

): ArrayList<ExpressionItem> {

    // The lesson number picks a file through getLessonFileName. A number outside 1..19 gives "",
    // so the path ends at the folder itself.
    val fileName =
        getLessonFileName(lessonNumber)

    val list =
        ArrayList<ExpressionItem>()

    context.assets
        .open(
            "data/expression_course/$fileName"
        )
        .bufferedReader()
        .useLines { lines ->

            lines.forEach { line ->

                if (line.isEmpty() ||
                    line.trim().startsWith("//")
                ) return@forEach

                // Four fields per line, each trimmed: Italian text, pronunciation, English and
                // category. audioResId is 0 for every item.
                val parts =
                    line.trim().split("|")

                list.add(

                    ExpressionItem(

                        italian = parts[0].trim(),

                        pronunciation = parts[1].trim(),

                        english = parts[2].trim(),

                        audioResId = 0,

                        category =
                            parts[3].trim()
                    )
                )
            }
        }

    return list
}

// the ".q" file of a lesson holds only its question lines
fun loadExpressionCourseTitles(

    context: Context,

    lessonNumber: Int

): ArrayList<ExpressionItem> {

    // Worked example: lesson 2 reads data/expression_course/2_greetings.txt.q.
    val fileName =
        getLessonFileName(lessonNumber) + ".q"

    val list =
        ArrayList<ExpressionItem>()

    context.assets
        .open(
            "data/expression_course/$fileName"
        )
        .bufferedReader()
        .useLines { lines ->

            lines.forEach { line ->

                if (line.isEmpty() ||
                    line.trim().startsWith("//")
                ) return@forEach

                // Only the first field is used; every other property of the item is left empty or
                // 0.
                val parts =
                    line.trim().split("|")

                list.add(

                    ExpressionItem(

                        italian = parts[0].trim(),

                        pronunciation = "",

                        english = "",

                        audioResId = 0,

                        category = ""
                    )
                )
            }
        }

    return list
}

// Picks the item list for a topic name; "-" combines most topics into one list.
// Every list except Numbers and Alphabet is sorted by item name.
fun wordsForTopic(pThis: Context, topicStr: String): ArrayList<TopicQuestion> {
    val selectedWords: ArrayList<TopicQuestion>

    // Each literal is lower-cased and compared ignoring case, so "Colors", "colors" and "COLORS"
    // take the same branch. Every named branch ends in loadWordsFromAssets on data/<lower-case
    // topic>.txt, and the words are tagged with topicStr as the caller spelled it.
    selectedWords = when {
        topicStr.equals("Colors".lowercase(Locale.getDefault()), ignoreCase = true) -> itemsForTopic(pThis, topicStr)

        topicStr.equals("Numbers".lowercase(Locale.getDefault()), ignoreCase = true) ->
            numberWords(pThis, topicStr)

        topicStr.equals("Alphabet".lowercase(Locale.getDefault()), ignoreCase = true) ->
            getTopicItems(pThis, topicStr)

        topicStr.equals("Animals".lowercase(Locale.getDefault()), ignoreCase = true) ->
            animalWords(pThis, topicStr)

        topicStr.equals("Fruits".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fruitWords(pThis, topicStr)

        topicStr.equals("Shapes".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicList(pThis, topicStr)

        topicStr.equals("Food".lowercase(Locale.getDefault()), ignoreCase = true) ->
            foodWords(pThis, topicStr)

        topicStr.equals("Drinks".lowercase(Locale.getDefault()), ignoreCase = true) ->
            drinkWords(pThis, topicStr)

        topicStr.equals("BodyParts".lowercase(Locale.getDefault()), ignoreCase = true) ->
            bodyPartWords(pThis, topicStr)

        topicStr.equals("Transport".lowercase(Locale.getDefault()), ignoreCase = true) ->
            transportWords(pThis, topicStr)

        topicStr.equals("ClothesAndAccessories".lowercase(Locale.getDefault()), ignoreCase = true) ->
            clothesWords(pThis, topicStr)

        topicStr.equals("Sport".lowercase(Locale.getDefault()), ignoreCase = true) ->
            queryTopicItems(pThis, topicStr)

        topicStr.equals("Appliances".lowercase(Locale.getDefault()), ignoreCase = true) ->
            applianceWords(pThis, topicStr)

        topicStr.equals("Vegetables".lowercase(Locale.getDefault()), ignoreCase = true) ->
            vegetableWords(pThis, topicStr)

        topicStr.equals("Nature".lowercase(Locale.getDefault()), ignoreCase = true) ->
            natureWords(pThis, topicStr)

        topicStr.equals("Verbs".lowercase(Locale.getDefault()), ignoreCase = true) ->
            verbWords(pThis, topicStr)

        topicStr.equals("Flowers".lowercase(Locale.getDefault()), ignoreCase = true) ->
            flowerWords(pThis, topicStr)

        topicStr.equals("Occupations".lowercase(Locale.getDefault()), ignoreCase = true) ->
            occupationWords(pThis, topicStr)

        topicStr.equals("Emotions".lowercase(Locale.getDefault()), ignoreCase = true) ->
            emotionWords(pThis, topicStr)

        topicStr.equals("School".lowercase(Locale.getDefault()), ignoreCase = true) ->
            schoolWords(pThis, topicStr)

        topicStr.equals("Places".lowercase(Locale.getDefault()), ignoreCase = true) ->
            placeWords(pThis, topicStr)

        topicStr.equals("Kitchen".lowercase(Locale.getDefault()), ignoreCase = true) ->
            readTopicWords(pThis, topicStr)

        topicStr.equals("Insects".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fetchTopicWords(pThis, topicStr)

        topicStr.equals("Weather".lowercase(Locale.getDefault()), ignoreCase = true) ->
            weatherWords(pThis, topicStr)

        topicStr.equals("Flags".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fetchTopicItems(pThis, topicStr)

        topicStr.equals("Bathroom".lowercase(Locale.getDefault()), ignoreCase = true) ->
            bathroomWords(pThis, topicStr)

        topicStr.equals("LivingRoom".lowercase(Locale.getDefault()), ignoreCase = true) ->
            livingRoomWords(pThis, topicStr)

        topicStr.equals("Technology".lowercase(Locale.getDefault()), ignoreCase = true) ->
            technologyWords(pThis, topicStr)

        topicStr.equals("Health".lowercase(Locale.getDefault()), ignoreCase = true) ->
            getTopicWords(pThis, topicStr)

        topicStr.equals("Medicine".lowercase(Locale.getDefault()), ignoreCase = true) ->
            medicineWords(pThis, topicStr)

        topicStr.equals("Christmas".lowercase(Locale.getDefault()), ignoreCase = true) ->
            christmasWords(pThis, topicStr)

        topicStr.equals("DaysOfWeek".lowercase(Locale.getDefault()), ignoreCase = true) ->
            daysOfWeekWords(pThis, topicStr)

        topicStr.equals("Months".lowercase(Locale.getDefault()), ignoreCase = true) ->
            monthWords(pThis, topicStr)

        topicStr.equals("Easter".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadEasterWords(pThis, topicStr)

        topicStr.equals("Halloween".lowercase(Locale.getDefault()), ignoreCase = true) ->
            halloweenWords(pThis, topicStr)

        topicStr.equals("Graduation".lowercase(Locale.getDefault()), ignoreCase = true) ->
            graduationWords(pThis, topicStr)

        topicStr.equals("Family".lowercase(Locale.getDefault()), ignoreCase = true) ->
            familyWords(pThis, topicStr)

        topicStr.equals("MusicalInstruments".lowercase(Locale.getDefault()), ignoreCase = true) ->
            musicalInstrumentWords(pThis, topicStr)

        topicStr.equals("HealthyBreakfast".lowercase(Locale.getDefault()), ignoreCase = true) ->
            healthyBreakfastWords(pThis, topicStr)

        topicStr.equals("SummerTime".lowercase(Locale.getDefault()), ignoreCase = true) ->
            openTopicItems(pThis, topicStr)

        topicStr.equals("PartsOfHorse".lowercase(Locale.getDefault()), ignoreCase = true) ->
            horsePartWords(pThis, topicStr)

        topicStr.equals("Landmarks".lowercase(Locale.getDefault()), ignoreCase = true) ->
            queryTopicWords(pThis, topicStr)

        topicStr.equals("DailyRoutines".lowercase(Locale.getDefault()), ignoreCase = true) ->
            dailyRoutineWords(pThis, topicStr)

        topicStr.equals("AncientEgypt".lowercase(Locale.getDefault()), ignoreCase = true) ->
            ancientEgyptWords(pThis, topicStr)

        topicStr.equals("AncientGreece".lowercase(Locale.getDefault()), ignoreCase = true) ->
            ancientGreeceWords(pThis, topicStr)

        topicStr.equals("SolarSystem".lowercase(Locale.getDefault()), ignoreCase = true) ->
            readTopicItems(pThis, topicStr)

        topicStr.equals("FairyTales".lowercase(Locale.getDefault()), ignoreCase = true) ->
            fairyTaleWords(pThis, topicStr)

        topicStr.equals("PrepositionsOfPlace".lowercase(Locale.getDefault()), ignoreCase = true) ->
            prepositionWords(pThis, topicStr)

        topicStr.equals("ChildrenBedroom".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicWords(pThis, topicStr)

        topicStr.equals("CleaningSupplies".lowercase(Locale.getDefault()), ignoreCase = true) ->
            cleaningSupplyWords(pThis, topicStr)

        topicStr.equals("Containers".lowercase(Locale.getDefault()), ignoreCase = true) ->
            listTopicItems(pThis, topicStr)

        topicStr.equals("SpecialEvents".lowercase(Locale.getDefault()), ignoreCase = true) ->
            buildTopicItems(pThis, topicStr)

        topicStr.equals("Stationery".lowercase(Locale.getDefault()), ignoreCase = true) ->
            collectTopicItems(pThis, topicStr)

        topicStr.equals("Tools".lowercase(Locale.getDefault()), ignoreCase = true) ->
            toolWords(pThis, topicStr)

        topicStr.equals("Landform".lowercase(Locale.getDefault()), ignoreCase = true) ->
            listTopicWords(pThis, topicStr)

        topicStr.equals("Camping".lowercase(Locale.getDefault()), ignoreCase = true) ->
            campingWords(pThis, topicStr)

        topicStr.equals("Winter".lowercase(Locale.getDefault()), ignoreCase = true) ->
            winterWords(pThis, topicStr)

        topicStr.equals("Plants".lowercase(Locale.getDefault()), ignoreCase = true) ->
            plantWords(pThis, topicStr)

        topicStr.equals("SeaAnimals".lowercase(Locale.getDefault()), ignoreCase = true) ->
            loadTopicItems(pThis, topicStr)

        topicStr.equals("Toys".lowercase(Locale.getDefault()), ignoreCase = true) ->
            toyWords(pThis, topicStr)

        topicStr.equals("Shops".lowercase(Locale.getDefault()), ignoreCase = true) ->
            shopWords(pThis, topicStr)

        topicStr.equals("AmusementPark".lowercase(Locale.getDefault()), ignoreCase = true) ->
            getTopicEntries(pThis, topicStr)

        // Combines topics in a fixed order, each loaded under its canonical name. Alphabet,
        // HealthyBreakfast, SummerTime, PartsOfHorse, PrepositionsOfPlace, Shops and AmusementPark
        // are not part of it. A word that appears under two topics appears twice.
        topicStr.equals("-", ignoreCase = true) -> {
            // Each loader returns a new list, so appending to the Numbers list changes nothing
            // another caller holds.
            val combinedWords = numberWords(pThis, "Numbers")

            combinedWords.addAll(loadTopicList(pThis, "Shapes"))
            combinedWords.addAll(itemsForTopic(pThis, "Colors"))
            combinedWords.addAll(bodyPartWords(pThis, "BodyParts"))
            combinedWords.addAll(animalWords(pThis, "Animals"))
            combinedWords.addAll(fetchTopicWords(pThis, "Insects"))
            combinedWords.addAll(emotionWords(pThis, "Emotions"))
            combinedWords.addAll(fruitWords(pThis, "Fruits"))
            combinedWords.addAll(foodWords(pThis, "Food"))
            combinedWords.addAll(drinkWords(pThis, "Drinks"))
            combinedWords.addAll(vegetableWords(pThis, "Vegetables"))
            combinedWords.addAll(natureWords(pThis, "Nature"))
            combinedWords.addAll(flowerWords(pThis, "Flowers"))
            combinedWords.addAll(transportWords(pThis, "Transport"))
            combinedWords.addAll(clothesWords(pThis, "ClothesAndAccessories"))
            combinedWords.addAll(queryTopicItems(pThis, "Sport"))
            combinedWords.addAll(applianceWords(pThis, "Appliances"))
            combinedWords.addAll(bathroomWords(pThis, "Bathroom"))
            combinedWords.addAll(livingRoomWords(pThis, "LivingRoom"))
            combinedWords.addAll(verbWords(pThis, "Verbs"))
            combinedWords.addAll(occupationWords(pThis, "Occupations"))
            combinedWords.addAll(schoolWords(pThis, "School"))
            combinedWords.addAll(graduationWords(pThis, "Graduation"))
            combinedWords.addAll(placeWords(pThis, "Places"))
            combinedWords.addAll(readTopicWords(pThis, "Kitchen"))
            combinedWords.addAll(weatherWords(pThis, "Weather"))
            combinedWords.addAll(fetchTopicItems(pThis, "Flags"))
            combinedWords.addAll(technologyWords(pThis, "Technology"))
            combinedWords.addAll(getTopicWords(pThis, "Health"))
            combinedWords.addAll(medicineWords(pThis, "Medicine"))
            combinedWords.addAll(christmasWords(pThis, "Christmas"))
            combinedWords.addAll(daysOfWeekWords(pThis, "DaysOfWeek"))
            combinedWords.addAll(monthWords(pThis, "Months"))
            combinedWords.addAll(loadEasterWords(pThis, "Easter"))
            combinedWords.addAll(halloweenWords(pThis, "Halloween"))
            combinedWords.addAll(familyWords(pThis, "Family"))
            combinedWords.addAll(queryTopicWords(pThis, "Landmarks"))
            combinedWords.addAll(musicalInstrumentWords(pThis, "MusicalInstruments"))
            combinedWords.addAll(dailyRoutineWords(pThis, "DailyRoutines"))
            combinedWords.addAll(ancientEgyptWords(pThis, "AncientEgypt"))
            combinedWords.addAll(ancientGreeceWords(pThis, "AncientGreece"))
            combinedWords.addAll(readTopicItems(pThis, "SolarSystem"))
            combinedWords.addAll(fairyTaleWords(pThis, "FairyTales"))
            combinedWords.addAll(loadTopicWords(pThis, "ChildrenBedroom"))
            combinedWords.addAll(cleaningSupplyWords(pThis, "CleaningSupplies"))
            combinedWords.addAll(listTopicItems(pThis, "Containers"))
            combinedWords.addAll(buildTopicItems(pThis, "SpecialEvents"))
            combinedWords.addAll(collectTopicItems(pThis, "Stationery"))
            combinedWords.addAll(toolWords(pThis, "Tools"))
            combinedWords.addAll(listTopicWords(pThis, "Landform"))
            combinedWords.addAll(campingWords(pThis, "Camping"))
            combinedWords.addAll(winterWords(pThis, "Winter"))
            combinedWords.addAll(plantWords(pThis, "Plants"))
            combinedWords.addAll(loadTopicItems(pThis, "SeaAnimals"))
            combinedWords.addAll(toyWords(pThis, "Toys"))

            combinedWords
        }

        else -> ArrayList()
    }

    if (!topicStr.equals("Numbers".lowercase(Locale.getDefault()), ignoreCase = true) &&
        !topicStr.equals("Alphabet".lowercase(Locale.getDefault()), ignoreCase = true)
    ) {
        // sortedBy is stable, so words that compare equal keep their file or combination order.
        // The result is a new ArrayList, and even the "-" list, Numbers included, is sorted here.
        return ArrayList(selectedWords.sortedBy { it.word.lowercase(Locale.getDefault()) })
    }

    return selectedWords
}

// Loads the drawable at the given size and sets it as the button background once it is ready.
fun loadButtonBackground(context: Context, btn: Button, resourceId: Int, maxWidth: Int, maxHeight: Int) {
    val manager = RequestManagers.getManagerFromContext(context)
    // submit(maxWidth, maxHeight) loads into a target not attached to any view, so the listener is
    // the only path by which the drawable reaches the button. Returning false lets Glide finish
    // its normal handling; on failure the background stays as it was.
    manager.asDrawable().load(resourceId).listener(object: RequestListener<Drawable?> {
        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            btn.background = resource
            return false
        }
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
            return false
        }
    }).submit(maxWidth, maxHeight)
}
/**
 * Stays null until initDatabase runs, so getDatabase returns null if it is called first. Each
 * initDatabase call replaces the held instance.
 */
private var dbo: LearningDatabase? = null
fun initDatabase(pContext: Context) {
    // The database lives in the app's internal files directory under
    // LearningDatabase.databaseName. The null and 1 that follow are the rest of LearningDatabase's
    // constructor arguments.
    val dbPath = pContext.filesDir.path + File.separator + LearningDatabase.databaseName
    dbo = LearningDatabase(pContext, dbPath, null, 1)
}

fun getDatabase(): LearningDatabase? {
    return dbo
}

fun loadVocabImageButton(context: Context, button: ImageButton?, imageName: String, maxWidth: Int, maxHeight: Int) {
    try {
        val uri = Uri.parse("file:///android_asset/images/vocab/$imageName.png")
        val requestOptions = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(maxWidth, maxHeight)
        val manager = RequestManagers.getManagerFromContext(context)
        val builder = manager.load(uri).apply(requestOptions)
        // A null button makes !! throw; the catch absorbs it, so the call then does nothing.
        builder.into(button!!)
    }
    catch (ex: Exception) {}
}

fun loadVocabImageView(context: Context, imageView: ImageView?, imageName: String) {
    try {
        val uri = Uri.parse("file:///android_asset/images/vocab/$imageName.png")
        // Without override Glide sizes the image from the ImageView's own layout size.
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
        // Works like loadVocabImageView, but the decode size is fixed by maxWidth × maxHeight.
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
        // The size is fixed only when both limits are positive. With either at 0 or below, Glide
        // takes the size from the button.
        val builder = if(maxWidth > 0 && maxHeight > 0) {
            val options2 = options.override(maxWidth, maxHeight)
            RequestManagers.getManagerFromContext(context).load(drawableId).apply(options2)
        } else RequestManagers.getManagerFromContext(context).load(drawableId).apply(options)
        builder.into(button!!)
    }
    catch (ex: Exception) {}
}

/**
 * Deals up to [count] of [words] (shuffled first) into [grid], each on two face-down cards that
 * call [onCard]; returns the number of pairs dealt. The card games MatchGameNewForm and
 * PictureMemoryForm share it.
 */
fun dealCardPairs(activity: Activity, grid: GridLayout, words: MutableList<TopicQuestion>, count: Int, onCard: (ImageButton) -> Unit): Int {
    // The shuffle changes the caller's list in place, so its order differs after the call.
    words.shuffle()
    // Worked examples: count 6 with 10 words deals 6 pairs (12 cards) and returns 6; count 6 with
    // 4 words deals 4 pairs and returns 4. A negative count makes take throw.
    val set = words.take(minOf(count, words.size))
    grid.removeAllViews()
    // Each card is a 72 dp square, converted to pixels for the current screen.
    val size = dpToPixels(activity, 72)
    val gap = dpToPixels(activity, 4)
    // The two cards of a pair hold separate copies from duplicate(), then all cards are shuffled
    // together. The tag holds the copy, so onCard can compare the two cards' words.
    for (w in set.flatMap { listOf(it.duplicate(), it.duplicate()) }.shuffled()) {
        val card = ImageButton(activity)
        card.tag = w
        card.setOnClickListener { onCard(it as ImageButton) }
        // The margin keeps the face-down cards, all of one colour, apart.
        grid.addView(card, GridLayout.LayoutParams().apply { width = size; height = size; setMargins(gap, gap, gap, gap) })
        // Every card starts with the same face-down drawable, decoded at 150×150.
        loadResourceImageButton(activity, card, R.drawable.unselecteditem2, 150, 150)
    }
    return set.size
}

fun loadResourceImageView(context: Context, imageView: ImageView?, drawableId: Int, maxWidth: Int, maxHeight: Int) {
    try {
        // Always fixes the decode size; unlike loadResourceImageButton, it has no path that sizes
        // from the view.
        val options = RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(maxWidth, maxHeight)
        val manager = RequestManagers.getManagerFromContext(context)
        val builder = manager.load(drawableId).apply(options)
        builder.into(imageView!!)
    }
    catch (ex: Exception) {}
}

fun showMessageDialog(context: Context, pMessage: String) {
    // The empty title leaves only the message. ::dismissDialog resolves to the (DialogInterface,
    // Int) overload, because that is the signature the positive-button listener expects.
    AlertDialog.Builder(context).setTitle("").setMessage(pMessage).setPositiveButton(android.R.string.yes, ::dismissDialog).show()
}

private fun dismissDialog(dialogInterface: DialogInterface, which: Int) {
    dialogInterface.dismiss()
}

/**
 * The fonts are loaded onto the message and both buttons, but no click handlers are set here. The
 * dialog is returned so the caller can find btnYES and btnNO and attach them.
 */
fun showCustomDialog(context: Context, title: String, message: String, height: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_dialog)
    val tvMessage = dialog.findViewById<TextView>(R.id.message)
    tvMessage.typeface = FontLoader.load("fonts/Dosis-Regular.ttf", context)
    tvMessage.text = message
    val btnYES = dialog.findViewById<TextView>(R.id.btnYES)
    btnYES.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", context)
    val btnNO = dialog.findViewById<TextView>(R.id.btnNO)
    btnNO.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", context)
    val rel = dialog.findViewById<RelativeLayout>(R.id.relDialog)
    // height is taken in dp and converted to pixels for the dialog's root layout.
    rel.layoutParams.height = dpToPixels(context, height)

    val window = dialog.window
    val defaultBackground = ColorDrawable(Color.TRANSPARENT)
    // A transparent window background leaves only the layout's own background visible around the
    // content.
    window!!.setBackgroundDrawable(defaultBackground)
    dialog.show()
    return dialog
}

fun showInfoDialog(context: Context, message: String, height: Int): Dialog {
    val dialog = Dialog(context, R.style.CustomDialog)
    dialog.setContentView(R.layout.custom_info_dialog)
    val tvMessage = dialog.findViewById<TextView>(R.id.message)
    tvMessage.typeface = FontLoader.load("fonts/Dosis-Regular.ttf", context)
    tvMessage.text = message
    val btnYES = dialog.findViewById<TextView>(R.id.btnYES)
    btnYES.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", context)
    val rel = dialog.findViewById<RelativeLayout>(R.id.relDialog)
    rel.layoutParams.height = dpToPixels(context, height)
    val window = dialog.window
    val defaultBackground = ColorDrawable(Color.TRANSPARENT)
    window!!.setBackgroundDrawable(defaultBackground)

    // The single button closes the dialog through the (Dialog, View) overload of dismissDialog.
    btnYES.setOnClickListener{
        view: View -> dismissDialog(dialog, view)
    }
    dialog.show()
    return dialog
}

// Returns n distinct values from lo..hi in random order.
fun randomSample(lo: Int, hi: Int, n: Int) : IntArray {
    // Builds lo..hi inclusive, shuffles it and takes the first n, so no value repeats. Worked
    // example: lo 1, hi 5, n 3 can give [4, 1, 5]. n must not be above hi - lo + 1, or ll[i]
    // throws.
    val ll = ArrayList<Int>()
    for(i in lo until hi + 1) ll.add(i)
    ll.shuffle()
    val result = IntArray(n)
    for(i in 0 until n) result[i] = ll[i]
    return result
}

fun setCounter(value: Int) {
    // Replaces the counter instead of adding to it. accumulateHours later takes whole blocks of
    // 120 out of this value.
    counter = value
}
/**
 * A process-wide flag, false at start, read and written only through setActive and isActive.
 */
private var active = false

fun setActive(act: Boolean) {
    active = act
}
fun isActive(): Boolean {
    return active
}
/**
 * Lesson numbers 1..19 match getLessonFileName: lesson 7 is "Colors" here and "7_colors.txt"
 * there. Other numbers give "".
 */
fun getTopicTitle(lesson: Int) : String {
    var title = ""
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
/**
 * Any number outside 1..19 gives "", which the expression loaders then use as the file name.
 */
fun getLessonFileName(lesson: Int) : String {
    var fileName = ""
    when(lesson) {
        1 -> fileName = "1_introduction.txt"
        2 -> fileName = "2_greetings.txt"
        3 -> fileName = "3_goodbye.txt"
        4 -> fileName = "4_describing.txt"
        5 -> fileName = "5_ask.txt"
        6 -> fileName = "6_possessives.txt"
        7 -> fileName = "7_colors.txt"
        8 -> fileName = "8_favourite.txt"
        9 -> fileName = "9_jobs.txt"
        10 -> fileName = "10_yesno.txt"
        11 -> fileName = "11_howold.txt"
        12 -> fileName = "12_howmany.txt"
        13 -> fileName = "13_howmuch.txt"
        14 -> fileName = "14_canyoudoit.txt"
        15 -> fileName = "15_asktodo.txt"
        16 -> fileName = "16_request.txt"
        17 -> fileName = "17_time.txt"
        18 -> fileName = "18_weather.txt"
        19 -> fileName = "19_there.txt"
    }
    return fileName
}

/**
 * The enter animations bounce in from a side, and the exit animations slide out to a side.
 */
fun getEnterLeftAnimation(): Techniques = bounceInLeft
fun getEnterRightAnimation(): Techniques = bounceInRight
fun getExitLeftAnimation(): Techniques = slideOutLeft
fun getExitRightAnimation(): Techniques = slideOutRight
fun getTopicImageFile(topic: String): String {
    var result = ""
    // Matches ignoring case. Only three topics have a picture file; any other topic gives "".
    if(topic.lowercase() == "PartsOfHorse".lowercase()) result = "parts_of_horse.png"
    else if(topic.lowercase() == "Family".lowercase()) result = "family.png"
    else if(topic.lowercase() == "SolarSystem".lowercase()) result = "solar_system.png"
    return result
}
fun getTopicFolderName(topic: String): String {
    var result = ""
    // Covers the same three topics as getTopicImageFile, giving their folder names. Any other
    // topic gives "".
    if(topic.lowercase() == "PartsOfHorse".lowercase()) result = "horse"
    else if(topic.lowercase() == "Family".lowercase()) result = "family"
    else if(topic.lowercase() == "SolarSystem".lowercase()) result = "solarsystem"
    return result
}

fun getScreenLocation(view: View): IntArray {
    // Each call allocates a new array, so the confetti helpers that call it four times build four
    // arrays.
    val location = IntArray(2)
    // Fills location with the view's top-left corner as [x, y] in screen pixels.
    view.getLocationOnScreen(location)
    return location
}

public fun showUpgradeDialog(context: Context) : Dialog
{
    val dialog = Dialog(context, com.ixtebex.italianforkid.R.style.CustomDialog)
    dialog.setContentView(com.ixtebex.italianforkid.R.layout.dialog_upgrade)
    val messageText = dialog.findViewById<TextView>(com.ixtebex.italianforkid.R.id.message)
    messageText.setTypeface(FontLoader.load("fonts/Dosis-Regular.ttf", context))
    // btn is reused: the YES button only gets its font, and only the NO button gets a handler that
    // closes the dialog. The caller attaches the YES action to the returned dialog.
    var btn = dialog.findViewById<TextView>(com.ixtebex.italianforkid.R.id.btnYES)
    btn.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", context))
    btn = dialog.findViewById<TextView>(com.ixtebex.italianforkid.R.id.btnNO)
    btn.setTypeface(FontLoader.load("fonts/Dosis-Bold.ttf", context))
    btn.setOnClickListener { view -> dismissDialog(dialog, view) }

    val relDialog = dialog.findViewById<RelativeLayout>(com.ixtebex.italianforkid.R.id.relDialog)
    // Unlike the other custom dialogs, the height here is a fixed 110 dp.
    relDialog.getLayoutParams().height = dpToPixels(context, 110)
    dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    dialog.show()

    return dialog

}

public fun getTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    // Has the same effect as loadTopicWords. wordsForTopic uses it for Health.
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

public fun getDrawableId(context: Context,
name: String) : Int{
    // Resolves a drawable by name at runtime and returns 0 when the package has no drawable of
    // that name.
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName())
}

private fun dismissDialog(dialog: Dialog, view: View): Unit {
    // The View parameter lets click lambdas call this overload directly; only the dialog is used.
    dialog.dismiss()
}

public fun getCounter() : Int{
    // After accumulateHours has run, this value is the leftover below 120.
    return counter
}

public fun showVocabDialog(context: Context,
pObj: VocabWord) {

    val vocabDialog = Dialog(context)
    // The word is the dialog title, the picture loads asynchronously through loadVocabImageView,
    // and the OK button closes the dialog.
    vocabDialog.setContentView(R.layout.vocab_dialog)
    vocabDialog.setTitle(pObj.word)

    val  imageView = vocabDialog.findViewById<ImageView>(R.id.image)
    loadVocabImageView(context, imageView, pObj.imageName)

    val  dialogButton = vocabDialog.findViewById<Button>(R.id.dialogButtonOK)
    // if button is clicked, close the custom dialog
    dialogButton.setOnClickListener { view -> dismissDialog(vocabDialog, view) }

    vocabDialog.show()

}

public fun pickRandomWord(context: Context,
exceptTopic: String,
exceptWords: ArrayList<VocabWord>) : VocabWord?{
    val topicStrings = ArrayList<String>()
    // Candidate topics are the Topic names in lower case, except Alphabet. Only the first entry
    // equal to exceptTopic, ignoring case, is removed below.
    for (entry in Topic.values()) {
        if (entry == Topic.Alphabet) {
            continue
        }
        topicStrings.add(entry.name.lowercase().trim())
    }
    for (i in 0..(topicStrings.size - 1)) {
        if (topicStrings.get(i).equals(exceptTopic, true)) {
            topicStrings.removeAt(i)
            break
        }
    }
    val rand = Random()
    // Lessons that are games of their own (pair of pictures, compound words, ...) give no words:
    // another topic is drawn.
    var words: ArrayList<TopicQuestion>
    do {
        // Topics are drawn without replacement, so each is tried at most once. When every
        // candidate yields an empty list, the method returns null.
        val topic = topicStrings.removeAt(rand.nextInt(topicStrings.size))
        words = wordsForTopic(context, topic)
    } while (words.isEmpty() && topicStrings.isNotEmpty())
    if (words.isEmpty()) {
        return null
    }
    var tries = 0
    var idx: Int
    // retry up to 10 times to avoid words that are already excluded
    do {
        // Makes up to 10 random picks, skipping words whose text matches an excluded word ignoring
        // case. After the tenth miss the last pick is returned even if it is excluded; if every
        // word of the topic is excluded, an excluded word comes back.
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
    return words.get(idx)
}

public fun speakText(text: String,
speech: TextToSpeech?) : Unit{
    if (speech == null) {
        return
    }
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A rate of 0.65 is slower than the normal 1.0. QUEUE_FLUSH drops whatever is speaking
            // or queued before saying this text.
            speech.setSpeechRate(0.65f)
            // From API 21 speak takes a Bundle and an utterance id; both are null here.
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
    // Numbers 1..45 pick a name. Any other number keeps the starting value "alien_1", the same
    // name number 1 gives.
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

public fun fetchTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

public fun getS3ImageName(character: Int) : String{
    // Adds the "s3_" prefix to the chosen name, so 14 gives "s3_zeus". Numbers outside 1..18 fall
    // back to "s3_bike", the same as 1.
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
    // Has the same effect as loadTopicWords. wordsForTopic uses it for Landform.
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

// all topics except the alphabet, sorted by name ignoring case
public fun getAllTopics() : ArrayList<TopicItem>{
    // Fifty-one topics are added here. The insertion order does not matter, because the list is
    // re-sorted by name ignoring case before it is returned.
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
    // sortedWith builds a new list, and the ArrayList copy gives callers a list they can change.
    return ArrayList(topics.sortedWith(compareBy { it.name.lowercase() }))
}

public fun splitBitmap(src: Bitmap,
pieces: Int) : ArrayList<BitmapFrame>{
    val bitmaps = ArrayList<BitmapFrame>()
    try
    {
        // Integer division drops the remainder pixels on the right and bottom edges. Worked
        // example: a 1000×1000 image in 3 pieces gives 333-pixel tiles, covering 999 pixels each
        // way. A pieces of 0 divides by zero.
        val width = src.getWidth() / pieces
        val height = src.getHeight() / pieces
        var yCoord = 0
        var frameIndex = 0
        // Tiles are built row by row, left to right, so frameIndex runs from 0 to pieces² - 1 in
        // reading order. Every frame starts with false in its flag.
        for (i in 0..(pieces - 1)) {
            var xCoord = 0
            for (j in 0..(pieces - 1)) {
                val dstBmp = Bitmap.createBitmap(src, xCoord, yCoord, width, height) //split bitmap with width,height and x,y coordinate
                bitmaps.add(BitmapFrame(frameIndex, dstBmp, false))
                frameIndex += 1
                xCoord += width
            }
            yCoord += height
        }
        return bitmaps
    }
    catch (e: Exception) {
        // Any failure, including a zero pieces value or a bad tile size, comes out as a generic
        // Exception("split error"), and the original cause is not attached.
        throw Exception("split error")
    }
}

public fun readTopicWords(pActivity: Context,
topic: String) : ArrayList<VocabWord>{
    // Has the same effect as loadTopicWords. wordsForTopic uses it for Kitchen.
    return loadWordsFromAssets(pActivity, fileForTopic(topic), topic)
}

// The word list of a topic is data/<topic name in lower case>.txt: "Animals" and "animals" both
// give "animals.txt", and "DaysOfWeek" gives "daysofweek.txt".
fun fileForTopic(topic: String): String = topic.trim().lowercase(Locale.ROOT) + ".txt"

// Extension form of playAudioAsync(player), for callers that write player.playAudioAsync().
@JvmName("playAudioAsyncOn")
fun MediaPlayer.playAudioAsync() = playAudioAsync(this)

// The per-topic loaders that wordsForTopic names: each reads the topic's own word file.
fun ancientEgyptWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
/**
 * wordsForTopic uses it for AncientGreece and also in the combined "-" list.
 */
fun ancientGreeceWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
/**
 * In the combined "-" list, Animals comes right after BodyParts and before Insects.
 */
fun animalWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun applianceWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun bathroomWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun bodyPartWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun campingWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun dailyRoutineWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun daysOfWeekWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun drinkWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun emotionWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun fairyTaleWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun familyWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun flowerWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun foodWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun fruitWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun graduationWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun halloweenWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun healthyBreakfastWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun horsePartWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun livingRoomWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun loadEasterWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun medicineWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun monthWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun musicalInstrumentWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun natureWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
/**
 * wordsForTopic returns Numbers in file order, skipping the sort applied to other topics, and puts
 * it first in the combined "-" list.
 */
fun numberWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun occupationWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun placeWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun plantWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun prepositionWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
/**
 * wordsForTopic uses it for Landmarks, both alone and in the combined list.
 */
fun queryTopicWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun schoolWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun shopWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun technologyWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun toolWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
/**
 * The combined "-" list ends with Toys.
 */
fun toyWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun transportWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun vegetableWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
fun verbWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
/**
 * Reads data/weather.txt when called as wordsForTopic passes it, under the topic name "Weather" or
 * the caller's spelling.
 */
fun weatherWords(pActivity: Context, topic: String): ArrayList<TopicQuestion> = loadTopicWords(pActivity, topic)
