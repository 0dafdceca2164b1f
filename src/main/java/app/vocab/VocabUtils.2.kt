package app.vocab

import android.content.Context
import com.ixtebex.italianforkid.funnyui.VocabMapForm

// Each line holds '|'-separated fields; an optional fifth field lists translations
// as "lang=text" pairs joined by '&'.
fun loadWordsWithTranslations(context: Context, fileName: String, topic: String): ArrayList<VocabWord> {
    val result = ArrayList<VocabWord>()
    // The whole asset is read into memory, and use closes the stream. A missing file throws
    // IOException.
    val lines = context.assets.open("data/$fileName").bufferedReader().use { it.readLines() }
    for (line in lines) {
        // Comment detection ignores leading whitespace, so an indented "//" line is also skipped.
        if (line.length > 0 && !line.trim().startsWith("//")) {
            val parts = line.trim().split("|")
            val p = parts.toTypedArray()
            // Each line needs at least four '|'-separated fields, or indexing throws. Each field
            // is trimmed before use.
            val vw = VocabWord(context, p[0].trim(), p[1].trim(), p[2].trim(), p[3].trim())
            vw.setTopic(topic)

            if (p.size >= 5) {
                val p5 = p[4].trim().split("&").toTypedArray()
                for (s in p5) {
                    // Only the text between the first and second '=' is kept. An entry without '='
                    // throws. Unknown language codes are ignored, and the value is not trimmed.
                    val ss = s.split("=").toTypedArray()
                    val lang = ss[0].trim()
                    when {
                        // Codes match case-insensitively. For example "FR=chat" sets the French
                        // text.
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

            // Words rejected by isInvalid are dropped. The kept words stay in file order.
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
    val prefs = context.getSharedPreferences(
        "VocabCourseNewSign",
        Context.MODE_PRIVATE
    )
    val edit = prefs.edit()
    // The key includes versionName, so each version keeps its own flag.
    val key = "VocabCourseNewSign_Value_" + versionName
    edit.putBoolean(key, newValue)
    // commit writes synchronously and blocks the calling thread until the value is stored.
    edit.commit()
}

fun loadCourses(context: Context): ArrayList<VocabMapForm.VocabItem> {
    // Rows alternate style 1, 2, 1, 2 in file order. Skipped comment lines do not flip the
    // alternation.
    var color = true
    val result = ArrayList<VocabMapForm.VocabItem>()
    val lines = context.assets.open("data/vocab_course/_course.txt").bufferedReader().use { it.readLines() }
    for (line in lines) {
        if (line.length > 0 && !line.trim().startsWith("//")) {
            val p = line.trim().split("|").toTypedArray()

            // Seventh field: localized names as "key=value" pairs joined by '%'
            val names = HashMap<String, String>()
            // Course lines need at least seven fields. Each '%' entry must contain '='. If a key
            // repeats, the later value wins. For example "en=Animals%fr=Animaux" gives two
            // entries.
            val nn = p[6].split("%").toTypedArray()
            for (n1 in nn) {
                val nn1 = n1.split("=").toTypedArray()
                names[nn1[0]] = nn1[1]
            }

            // The first two fields must be integers, or toInt throws NumberFormatException.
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

fun avatarNameToKey(avatarName: String): String {
    // Only exact lowercase "avatar N" names for N from 1 to 37 map to a key. Any other name yields
    // an empty string.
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
    // An unrecognised stored avatar name yields an empty key.
    return avatarNameToKey(Prefs.getAvatarName(context))
}

fun listTopicItems(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun itemsForTopic(pActivity: Context, topic: String): ArrayList<VocabWord> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}
