package app.vocab

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import java.util.ArrayList
import java.util.Locale
import java.util.Random

fun playAudio(context: Context, fileName: String, player: MediaPlayer) {
    try {
        // Asset names must be lowercase, because the file name is lowercased before lookup.
        val afd = context.assets.openFd("audio/${fileName.lowercase(Locale.getDefault())}.mp3")
        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        player.prepareAsync()
        // The player is released after one playback, so the same MediaPlayer cannot be reused for
        // another clip.
        player.setOnCompletionListener { it.release() }
        player.setOnPreparedListener { it.start() }
    } catch (e: Exception) {
        // Playback errors are ignored
    }
}

fun countKindsOf(pType: Int) : Int {
    var count = 0

    Topic.values().forEach{
        if( it.kind() == pType) count++
    }

    return count
}

fun randomInRange(pMin : Int, pMax : Int ) : Int {
    // Result is inclusive at both ends: randomInRange(3, 5) calls nextInt(3) and adds 3, giving 3,
    // 4 or 5. If pMax equals pMin it returns pMin, and if pMax is below pMin nextInt throws.
    return Random().nextInt((pMax + 1) - pMin) + pMin;
}

fun playAudioFrom(context: Context, fileName: String, folder: String, player: MediaPlayer) {
    try {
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
        if ( !obj.isSpeech ) {
            playAudio(context, obj.audioName(), player)
        } else {
            // With no TextToSpeech instance, speech items play nothing.
            speech?.let { speakText(obj.text(), it) }
        }
    } catch( e: Exception ) {}
}

fun fetchTopicItems(pActivity: Context, topic: String) : ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

fun listTopicItems(pActivity: Context, topic: String) : ArrayList<TopicQuestion> {
    val fileName = fileForTopic(topic)
    return loadWordsFromAssets(pActivity, fileName, topic)
}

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
fun codeForTopic(topic: String) : Int {
    // Matching ignores case, so "alphabet" and "ALPHABET" both give 5.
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

            // Each data line needs at least four "|"-separated fields, or indexing throws.
            // Whitespace-only lines pass the isNotEmpty filter and fail here.
            val topicQuestion = TopicQuestion(context, bits[0].trim(), bits[1].trim(), bits[2].trim(), bits[3].trim() )
            topicQuestion.folder = ""

            // A fifth field of "1" (any case) marks the item as a favorite; anything else leaves
            // it unset.
            if( bits.size >= 5 ) topicQuestion.isFavorite = bits[4].trim().equals("1", true )

            if( bits.size >= 6 ) {
                // A sixth field holds "&"-separated key=value options, such as "pl=sounds". Only
                // "pl" is read; other keys are ignored.
                val configs = bits[5].trim().split("&")
                configs.forEach { config ->
                    val item = config.split("=")

                    when {
                        item[0].trim().equals("pl", true ) -> {
                            // The value is not trimmed, and a "pl" entry with no "=" throws here.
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
    // Skips the same lines readTopicFile skips, so this count matches the number of items it
    // returns.
    context.assets.open("data/$fileName")
        .bufferedReader().use { it.readLines() }.filter{ it.isNotEmpty() }
        .filter{ !(it.trim().startsWith("//")) }
        .forEach {
            soFar++
        }

    return soFar
}
