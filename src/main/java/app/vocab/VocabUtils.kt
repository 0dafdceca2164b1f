package app.vocab

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdSize
import java.io.File

// Vocabulary utilities: loading word lists for courses and topics from the app's assets
// and files, and computing an adaptive banner size.
object VocabUtils {

    // ===== LOADERS =====

    fun loadCourseWords(context: Context, courseLevel: Int): ArrayList<VocabWord> {
        // The level number selects one file under vocab_course/. The numbering does not follow
        // file-name order; 31 maps to nature_3 and 32 to nature_2.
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
        // The bare file name is passed as well as the prefixed path.
        return readItemsFromFile(context, "vocab_course/" + file, file)
    }

    fun loadTopicWords(pActivity: Context, topic: String): ArrayList<VocabWord> {
        // The topic is resolved to a file name under the assets "data/" folder.
        val filename = fileForTopic(topic)
        return loadWordsFromAssets(pActivity, filename, topic)
    }

    fun loadTopicWordsAlt(pActivity: Context, topic: String): ArrayList<VocabWord> {
        val filename = fileForTopic(topic)
        return loadWordsFromAssets(pActivity, filename, topic)
    }

    // Reads all lines of a file in the app's internal files directory; null if reading fails.
    fun readFileLines(context: Context, pFileName: String): List<String>? {
        // Any Exception, including a missing file, yields null rather than an empty list. An
        // existing empty file gives an empty list.
        return try {
            File(context.filesDir.path + File.separator + pFileName).readLines()
        } catch (e: Exception) {
            null
        }
    }

    fun loadTopicWordsFallback(pActivity: Context, topic: String): ArrayList<VocabWord> {
        val filename = fileForTopic(topic)
        return loadWordsFromAssets(pActivity, filename, topic)
    }

    // ===== GENERAL UTILITIES =====

    fun loadWordsFromAssets(context: Context, fileName: String, topic: String): ArrayList<VocabWord> {
        val wordList = ArrayList<VocabWord>()
        // A missing asset throws from open() and is not caught here. useLines closes the reader
        // even if parsing throws part-way.
        context.assets.open("data/$fileName").bufferedReader().useLines { lines ->
            for (line in lines) {
                // Whitespace-only lines are not skipped. Every other line must hold at least four
                // "|" fields, or wordArray[1..3] throws and the whole load fails.
                if (line.isEmpty() || line.trim().startsWith("//")) continue

                //format: four fields separated by | and an optional [pl=x & es=y & ...] list
                val wordArray = line.trim().split("|")

                val word = VocabWord(
                    context,
                    wordArray[0].trim(),
                    wordArray[1].trim(),
                    wordArray[2].trim(),
                    wordArray[3].trim(),
                )

                // Words are tagged with the topic argument, not the file name.
                word.setTopic(topic)

                //optional trans fields start at index 4
                if (wordArray.size >= 5) {
                    // Only the fifth field is read, and any fields after it are ignored. Keys are
                    // trimmed and matched case-insensitively, but values are passed untrimmed. For
                    // "pl = kot & es=gato" the pl value is " kot ".
                    val translations = wordArray[4].trim().split("&") //split by &
                    for (translation in translations) {
                        // Each "&" segment must contain "=", or pair[1] throws
                        // IndexOutOfBoundsException.
                        val pair = translation.split("=")
                        // Keys outside this list are silently ignored, since there is no else
                        // branch.
                        when {
                            pair[0].trim().equals("pl", ignoreCase = true) -> word.setPlTranslation(pair[1])
                            pair[0].trim().equals("es", ignoreCase = true) -> word.setEsTranslation(pair[1])
                            pair[0].trim().equals("fr", ignoreCase = true) -> word.setFrTranslation(pair[1])
                            pair[0].trim().equals("ja", ignoreCase = true) -> word.setJaTranslation(pair[1])
                            pair[0].trim().equals("ko", ignoreCase = true) -> word.setKoTranslation(pair[1])
                            pair[0].trim().equals("it", ignoreCase = true) -> word.setItTranslation(pair[1])
                            pair[0].trim().equals("tr", ignoreCase = true) -> word.setTrTranslation(pair[1])
                            pair[0].trim().equals("ms", ignoreCase = true) -> word.setMsTranslation(pair[1])
                            pair[0].trim().equals("th", ignoreCase = true) -> word.setThTranslation(pair[1])
                            pair[0].trim().equals("po", ignoreCase = true) -> word.setPoTranslation(pair[1])
                            pair[0].trim().equals("nl", ignoreCase = true) -> word.setNlTranslation(pair[1])
                            pair[0].trim().equals("sv", ignoreCase = true) -> word.setSvTranslation(pair[1])
                            pair[0].trim().equals("ro", ignoreCase = true) -> word.setRoTranslation(pair[1])
                            pair[0].trim().equals("hi", ignoreCase = true) -> word.setHiTranslation(pair[1])
                            pair[0].trim().equals("cs", ignoreCase = true) -> word.setCsTranslation(pair[1])
                            pair[0].trim().equals("cns", ignoreCase = true) -> word.setCnsTranslation(pair[1])
                            pair[0].trim().equals("cnt", ignoreCase = true) -> word.setCntTranslation(pair[1])
                            pair[0].trim().equals("nb", ignoreCase = true) -> word.setNbTranslation(pair[1])
                            pair[0].trim().equals("da", ignoreCase = true) -> word.setDaTranslation(pair[1])
                            pair[0].trim().equals("fi", ignoreCase = true) -> word.setFiTranslation(pair[1])
                            pair[0].trim().equals("gr", ignoreCase = true) -> word.setGrTranslation(pair[1])
                            pair[0].trim().equals("he", ignoreCase = true) -> word.setHeTranslation(pair[1])
                            pair[0].trim().equals("bn", ignoreCase = true) -> word.setBnTranslation(pair[1])
                            pair[0].trim().equals("uk", ignoreCase = true) -> word.setUkTranslation(pair[1])
                            pair[0].trim().equals("hu", ignoreCase = true) -> word.setHuTranslation(pair[1])
                            pair[0].trim().equals("de", ignoreCase = true) -> word.setDeTranslation(pair[1])
                            pair[0].trim().equals("pt", ignoreCase = true) -> word.setPtTranslation(pair[1])
                            pair[0].trim().equals("ru", ignoreCase = true) -> word.setRuTranslation(pair[1])
                            pair[0].trim().equals("ar", ignoreCase = true) -> word.setArTranslation(pair[1])
                            pair[0].trim().equals("vi", ignoreCase = true) -> word.setViTranslation(pair[1])
                            pair[0].trim().equals("id", ignoreCase = true) -> word.setIdTranslation(pair[1])


                        }
                    }
                }
                wordList.add(word)
            }
        }
        // Words keep file order. A file with only blank or "//" lines gives an empty list.
        return wordList
    }

    fun adaptiveBannerSize(activity: Activity): AdSize {
        val display = activity.windowManager.defaultDisplay
        val outMetrics = android.util.DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // Converts the full display width from pixels to dp, truncating. For example, 1080 px at
        // density 2.75 gives 392 dp.
        val adWidth = (outMetrics.widthPixels / density).toInt()
        // The returned size is computed for the orientation current at call time.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    fun loadTopicWordsAltCopy(pActivity: Context, topic: String): ArrayList<VocabWord> {
        val filename = fileForTopic(topic)
        return loadWordsFromAssets(pActivity, filename, topic)
    }

    fun loadTopicWordsCopy(pActivity: Context, topic: String): ArrayList<VocabWord> {
        val filename = fileForTopic(topic)
        return loadWordsFromAssets(pActivity, filename, topic)
    }

}
