package app.vocab

import android.animation.Animator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.content.ContextCompat

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import java.util.Locale

import nl.dionsegijn.konfetti.KonfettiView

object VocabUtils {

    /**
     * Units not yet turned into hours. As part of an object it is process-wide and shared by every
     * caller.
     */
    private var counter = 0
    private var active = false

    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        // Before API 23 permissions are granted at install time, so this returns true. An empty
        // permission list also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    fun isNetworkAvailable(pContext: Context): Boolean {
        val connectivityManager = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Reflects only the active network, and reports false when there is none.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * All loadTopicWordsN variants read the same file for a topic. The number in the name does not
     * change what is loaded.
     */
    fun loadTopicWords7(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords8(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords9(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords10(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords11(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords12(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords13(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords14(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords15(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords16(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords17(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    fun loadTopicWords18(pActivity: Context, topic: String): ArrayList<VocabWord> =
        loadWords(pActivity, topicFileName(topic), topic)

    // Puts the words not found in passedWords (case-insensitive) before the passed ones.
    fun prioritizeUnpassedWords(passedWords: ArrayList<String>, data: ArrayList<VocabWord>): ArrayList<VocabWord> {
        // Data is returned unchanged when nothing is passed, or when the passed list is at least
        // as long as data. Only the counts are compared, so duplicate entries in passedWords count
        // toward that size.
        if (passedWords.size > 0 && passedWords.size < data.size) {
            val list = ArrayList<VocabWord>()
            try {
                val notPassed = ArrayList<VocabWord>()
                val passed = ArrayList<VocabWord>()
                // Each group keeps the input order, so the result is a stable partition. The cost
                // is data.size times passedWords.size comparisons.
                for (word in data) {
                    val text = word.getWord()
                    var found = false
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

    fun playAudioAsync(player: MediaPlayer) {
        try {
            // Listeners are set before prepareAsync so the prepared callback cannot be missed.
            // After playback completes the player is released and must not be reused by the
            // caller.
            player.setOnCompletionListener { mp -> releasePlayer(mp) }
            player.setOnPreparedListener { mp -> startPlayer(mp) }
            // Calling prepareAsync on a player in the wrong state throws. That exception is
            // swallowed, so nothing plays and nothing is reported.
            player.prepareAsync()
        } catch (_: Exception) {
        }
    }

    private fun releasePlayer(mp: MediaPlayer) {
        mp.release()
    }

    private fun startPlayer(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * toInt truncates. For example, 10dp at density 1.5 gives 15, and 0.5dp at 1.5 gives 0.
     */
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()

    /**
     * Unlike dp, this also applies the user's font scale.
     */
    fun spToPx(sp: Float, context: Context): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            context.resources.displayMetrics
        ).toInt()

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
            // decodeStream returns null for data it cannot decode. A missing asset and an
            // undecodable asset both surface as the same exception.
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
            // Each full 120 units in counter becomes one hour, and the remainder stays in counter
            // for the next call. For example, counter 250 adds 2 hours and leaves 10. On any
            // exception the stored total is left as it was.
            while (counter >= 120) {
                counter -= 120
                hours += 1
            }
            Prefs.setHours(context, hours)
        } catch (_: Exception) { }
    }

    fun formatThreeDigits(n: Int): String = when {
        // Pads to three digits: 7 gives "007" and 42 gives "042". Values of 1000 or more are
        // returned in full.
        n < 10  -> "00$n"
        n < 100 -> "0$n"
        else    -> n.toString()
    }

    fun capitalizeSentence(pSentence: String): String {
        var tTmpLowIndex = 0
        var tTmpHighIndex = pSentence.length - 1
        var tTmpCharWasWhiteSpace = true

        // Skips characters at or below ' ' from the front first, then from the back, which trims
        // both ends.
        while (tTmpLowIndex <= tTmpHighIndex) {
            if (tTmpCharWasWhiteSpace) {
                if (pSentence[tTmpLowIndex] > ' ') tTmpCharWasWhiteSpace = false else tTmpLowIndex++
            } else {
                if (pSentence[tTmpHighIndex] <= ' ') tTmpHighIndex-- else break
            }
        }

        val tTmpStartToEnd = pSentence.subSequence(tTmpLowIndex, tTmpHighIndex + 1).toString()

        // An empty or all-whitespace input leaves an empty string here, and substring(0, 1) then
        // throws. For example, "  hello world " becomes "Hello world".
        return tTmpStartToEnd.substring(0, 1).uppercase(Locale.getDefault()) + tTmpStartToEnd.substring(1)
    }

    fun splitWords(str: String): Array<String> {
        // With limit 0 the Kotlin split keeps trailing empty entries. A leading separator still
        // yields a leading "". For example, " a b " gives ["", "a", "b"] after trimming.
        val list = "\\s+".toRegex().split(str, 0)
        if (!list.isEmpty()) {
            // Drop trailing empty entries.
            val listIterator = list.listIterator(list.size)
            while (listIterator.hasPrevious()) {
                if (listIterator.previous().length != 0) {
                    // After previous() returns index i, nextIndex() is i, so i + 1 entries keep
                    // the last non-empty one.
                    return list.take(listIterator.nextIndex() + 1)
                        .toTypedArray<String>()
                }
            }
        }
        // Reached when every entry is empty, for example when the input is whitespace only.
        return emptyList<String>().toTypedArray<String>()
    }

    fun String.htmlToSpanned(): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY matches what the one-argument call does on older versions, so
            // both branches render alike.
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(this)
        }
    }

    fun htmlTextToSpanned(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(text)
        }
    }

    fun showKonfettiBurst(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
        try {
            val tTmpViewX = getScreenLocation(konfettiView)[0] * 1.0f
            val tTmpViewY = getScreenLocation(konfettiView)[1] * 1.0f
            val tTmpPosX  = getScreenLocation(posCenterOf)[0] * 1.0f
            val tTmpPosY  = getScreenLocation(posCenterOf)[1] * 1.0f

            konfettiView.a()
                .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
                .h(0.0, 359.0)
                .l(4f, 8f)
                .i(true)
                .m(500L)
                .b(q7.b_2.c_2.a)
                .c(q7.c_2(12), q7.c_2(16, 6f))
                .j(
                    (tTmpPosX - tTmpViewX) + (posCenterOf.width / 2),
                    (tTmpPosY - tTmpViewY) + (posCenterOf.height / 2)
                )
                .d(100)
        } catch (_: Exception) { }
    }

    fun showKonfettiCelebration(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
        try {
            val tTmpViewX = getScreenLocation(konfettiView)[0] * 1.0f
            val tTmpViewY = getScreenLocation(konfettiView)[1] * 1.0f
            val tTmpPosX  = getScreenLocation(posCenterOf)[0] * 1.0f
            val tTmpPosY  = getScreenLocation(posCenterOf)[1] * 1.0f

            konfettiView.a()
                .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.WHITE, Color.RED)
                .h(0.0, 359.0)
                .l(4f, 8f)
                .i(true)
                .m(2000L)
                .b(q7.b_2.c_2.a)
                .c(q7.c_2(12), q7.c_2(16, 6f))
                .j(
                    (tTmpPosX - tTmpViewX) + (posCenterOf.width / 2),
                    (tTmpPosY - tTmpViewY) + (posCenterOf.height / 2)
                )
                .d(100)
        } catch (_: Exception) { }
    }

    fun showConfettiRain(konfettiView: KonfettiView) {
        try {
            konfettiView.a()
                .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
                .h(0.0, 359.0)
                .l(6f, 8f)
                .i(true)
                .m(4000L)
                .b(q7.b_2.a_2.b, q7.b_2.c_2.a)
                .c(q7.c_2(12))
                .k(-50f, konfettiView.width + 50f, -50f, -50f)
                .p(200, 3000L)
        } catch (_: Exception) { }
    }

    fun showConfettiShortRain(konfettiView: KonfettiView) {
        try {
            konfettiView.a()
                .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.CYAN)
                .h(0.0, 359.0)
                .l(6f, 8f)
                .i(true)
                .m(2000L)
                .b(q7.b_2.a_2.b, q7.b_2.c_2.a)
                .c(q7.c_2(12))
                .k(-50f, konfettiView.width + 50f, -50f, -50f)
                .p(100, 1200L)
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

            konfettiView.a()
                .a(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)
                .h(0.0, 359.0)
                .l(particleSizeMin, particleSizeMax)
                .i(true)
                .m(durationMillis)
                .b(q7.b_2.c_2.a)
                .c(q7.c_2(shapeSize))
                .j(
                    (tTmpPosX - tTmpViewX) + (posCenterOf.width / 2),
                    (tTmpPosY - tTmpViewY) + (posCenterOf.height / 2)
                )
                .d(emitterAmount)
        } catch (_: Exception) { }
    }

    fun animateTada(view: View) {
        try {
            YoYo.with(Techniques.Tada)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(1000)
                .duration(600)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Restarting from the end listener replays the effect each time it
                        // finishes.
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
            YoYo.with(Techniques.Tada)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(1000)
                .repeat(YoYo.INFINITE)
                .playOn(view)
        } catch (_: Exception) { }
    }

    fun animateBounce(view: View) {
        try {
            YoYo.with(Techniques.Bounce)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(2000)
                .duration(400)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Restarting from the end listener replays the bounce each time it
                        // finishes.
                        try { animation.start() } catch (_: Exception) {}
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(view)
        } catch (_: Exception) { }
    }

}
