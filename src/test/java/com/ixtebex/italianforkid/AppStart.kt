package com.ixtebex.italianforkid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.io.FileOutputStream

/**
 * The start command (README): launches the manifest's launcher activity as Android would, with the
 * backend stand-in running on this machine, taps the views named in -Dtaps (id names, visible
 * texts or descriptions, comma-separated), prints the visible texts of the screen reached and writes a screenshot
 * (-Dscreenshot, default target/screenshot.png). Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        ShadowChoreographer.setPaused(true) // frames advance only with the clock: endless animations stay bounded
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) } // every clip plays, as on a device
        val server = BackendServer.start(0)
        System.setProperty("backend.url", server.baseUrl())
        try {
            val app = RuntimeEnvironment.getApplication()
            var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            for (tap in System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val view = find(activity.window.decorView, tap, activity) ?: error("Nothing to tap: $tap")
                // A text with no listener of its own taps what holds it (a button's frame, a list's row), as on a device.
                val target = generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() || it.parent is AdapterView<*> } ?: view
                val list = target.parent as? AdapterView<*>
                if (list != null && !target.hasOnClickListeners()) list.getPositionForView(target).let { list.performItemClick(target, it, list.getItemIdAtPosition(it)) }
                else target.performClick()
                idle()
                // A system screen (the permission request) has no component here: the app stays on top.
                shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { activity = launch(it) }
            }
            repeat(20) { Thread.sleep(50); idle() } // pictures load on Glide's own threads
            println("Screen: " + activity.javaClass.simpleName)
            texts(activity.window.decorView).forEach { println("  " + it) }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("screenshot", "target/screenshot.png"))
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + file.absolutePath)
        } finally {
            server.stop()
        }
    }

    private fun launch(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun find(view: View, tap: String, activity: Activity): View? {
        val id = activity.resources.getIdentifier(tap, "id", activity.packageName)
        if (view.isShown && ((id != 0 && view.id == id) || (view is TextView && view.text.toString().equals(tap, true)) || view.contentDescription?.toString() == tap)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), tap, activity)?.let { return it }
        return null
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
