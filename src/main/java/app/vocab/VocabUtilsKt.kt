package app.vocab

import android.content.Context
import app.language.CharacterItem
import app.language.CompoundPart
import app.language.CompoundWord
import app.language.CountryQuiz
import com.daimajia.androidanimations.library.Techniques
import java.io.IOException

var avatarCount = 0

private var initialized = false

private var db: LearningDatabase? = null

private val bounceInLeft = Techniques.BounceInLeft

val bounceInRight = Techniques.BounceInRight

private val slideOutLeft = Techniques.SlideOutLeft

private val slideOutRight = Techniques.SlideOutRight

/**
 * Every loadTopicSet variant reads the same asset for a given topic, since the file name comes
 * only from topic. The set letter never changes what is loaded.
 */
fun loadTopicSetA(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

fun loadTopicSetA0(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

fun loadCountryQuizzes(
    context: Context
): ArrayList<CountryQuiz> {

    val list = ArrayList<CountryQuiz>()

    // The file is opened on every call, and the options are shuffled again each time. Two loads
    // give the same quizzes with different option orders.
    context.assets.open(
        "data/countries/country_quizzes_shuffled.txt"
    ).bufferedReader().useLines { lines ->

        lines.forEach { line ->

            if (line.isEmpty() || line.trim().startsWith("//"))
                // Only a truly empty line is skipped. A line of spaces reaches the split, and its
                // field lookups fail.
                return@forEach

            // Needs at least six fields. Field 0 is never read, and the country comes from field
            // 1.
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

            list.add(
                CountryQuiz(
                    country = countryOption,
                    options = options,
                    correctAnswer = capital
                )
            )
        }
    }

    return list
}

fun loadTopicSetB(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

fun loadTopicSetB0(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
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

                // Three fields: character|pronunciation|tip. Only the whole line is trimmed, so
                // spaces next to "|" stay in the fields.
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

fun loadTopicSetC(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

fun loadTopicSetC0(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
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

                // Needs at least 13 fields (indices 0 to 12). Word, pronunciation and explanation
                // come first, in that order. Then come two three-field parts and two two-field
                // parts.
                val parts =
                    line.trim().split("|")

                // The order is fixed, giving four parts per word. The last two always get "" as
                // their third value.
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

                // The list order follows the file, because lines are added as read.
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
 * A new list is built on every call, so a caller may change it freely. Entry N pairs the label
 * "avatar N" with the name "avatar_N", for N from 1 to 37.
 */
fun avatarOptions(): ArrayList<NamedImage> =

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

fun loadTopicSetD0(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

/**
 * Any IOException, including a missing asset, yields "", so callers cannot tell a failed read from
 * an empty file.
 */
fun readAssetText(context: Context, fileName: String): String {

    return try {

        val inputStream =
            context.assets.open(fileName)

        // The buffer is sized once from available(), and the result is built from a single read
        // into it.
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

fun loadTopicSetE(context: Context, topic: String): ArrayList<VocabWord> {
    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

fun loadTopicSetE0(context: Context, topic: String): ArrayList<VocabWord> {
    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

/**
 * Unlike readAssetText, a missing lesson file is not caught here. The IOException reaches the
 * caller.
 */
@Throws(IOException::class)
fun loadExpressionCourse(

    context: Context,

    lessonNumber: Int

): ArrayList<ExpressionItem> {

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

                // Each line needs at least four fields (italian|pronunciation|english|category).
                // Each field is trimmed, so spaces around "|" are dropped.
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

fun loadTopicSetF(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

fun loadTopicSetF0(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

// the ".q" file of a lesson holds only its question lines
fun loadExpressionCourseTitles(

    context: Context,

    lessonNumber: Int

): ArrayList<ExpressionItem> {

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

                // Only the first field is used. The other ExpressionItem fields are left blank or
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

fun loadTopicSetG(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}

fun loadTopicSetG0(context: Context, topic: String): ArrayList<VocabWord> {

    return loadWordsFromAssets(context, getTopicFileName(topic), topic)
}
