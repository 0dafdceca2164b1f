/*
 * Robolectric tests for the first run (language choice, then avatar, then home), the Skip button
 * and the home screen's own work. The starting screen is found from the package's launch intent,
 * so the tests follow whatever activity is set up as the launcher. Each tap's Intent is read back
 * from the shadow and started by hand, which carries its extras on to the next screen. Settings
 * such as the intro flag, the name, the score and the language are read back through Prefs or the
 * MyApp shared preferences once the screens have stored them.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.vocab.Prefs
import com.ixtebex.italianforkid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The first run, a later run, and the home screen's own jobs. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * Application context used for Prefs, files, shared preferences and the package manager.
     */
    private val app = RuntimeEnvironment.getApplication()

    // The screens' endless animations would keep an unpaused frame clock busy for ever.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Runs main-looper work that falls due within the next 100 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    private fun launcher(): Activity {
        // The !! fails the test when the package declares no launcher activity; the class named in
        // the Intent is loaded and started with that same Intent.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    private fun viewWithText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) viewWithText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun home(): StartScreenForm = start(StartScreenForm::class.java)

    @Test
    fun firstRunChoosesLanguageThenAvatarAndOpensHomeWithThem() {
        val choose = launcher() as ChooseLanguageForm
        // The language is chosen by its visible label; Continue then sends the code cs as
        // langid_intro.
        viewWithText(choose.window.decorView, "Czech (Čeština)")!!.performClick()
        choose.findViewById<Button>(R.id.btnContinue).performClick()
        val toAvatar = shadowOf(choose).nextStartedActivity
        assertEquals(IntroAvatarForm::class.java.name, toAvatar.component!!.className)
        assertEquals("cs", toAvatar.getStringExtra("langid_intro"))

        val avatars = start(IntroAvatarForm::class.java, toAvatar)
        val grid = avatars.findViewById<android.widget.GridView>(R.id.gridAvatars)
        // The third avatar cell, index 2, sends the name avatar 3.
        grid.getChildAt(2).performClick()
        val toHome = shadowOf(avatars).nextStartedActivity
        assertEquals("avatar 3", toHome.getStringExtra("avatar_intro"))

        // Home started with the intro's Intent shows the chosen language's name and stores the
        // avatar in Prefs.
        val home = start(StartScreenForm::class.java, toHome)
        assertEquals("Czech", home.findViewById<TextView>(R.id.txtLanguage).text.toString())
        assertEquals("avatar 3", Prefs.getAvatar(home))
        // The intro is done: the next start opens the home screen directly.
        val next = launcher()
        // On this second start the launcher sends the user straight to home and finishes itself.
        assertEquals(StartScreenForm::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        assertTrue(next.isFinishing)
    }

    @Test
    fun skipOpensHome() {
        val choose = launcher() as ChooseLanguageForm
        choose.findViewById<Button>(R.id.btnSkip).performClick()
        assertEquals(StartScreenForm::class.java.name, shadowOf(choose).nextStartedActivity.component!!.className)
        // getBoolean's default is false, so this passes only when Skip actually stored show_intro
        // as true.
        assertTrue(app.getSharedPreferences("MyApp", 0).getBoolean("show_intro", false))
    }

    @Test
    fun homeShowsNameScoreAndGifts() {
        val empty = home()
        // With nothing stored, the welcome reads Ciao! and the gift button is hidden.
        assertEquals("Ciao!", empty.findViewById<TextView>(R.id.textWelcome).text.toString())
        assertEquals(View.INVISIBLE, empty.findViewById<View>(R.id.btnGift).visibility)

        // A new home screen shows the stored name, a score of 42 and 3 gifts, and the gift button
        // is visible.
        Prefs.setName(app, "Marco")
        Prefs.setScore(app, 42)
        Prefs.setGifts(app, 3)
        val screen = home()
        assertEquals("Marco", screen.findViewById<TextView>(R.id.textWelcome).text.toString())
        assertEquals("42", screen.findViewById<TextView>(R.id.textScore).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btnGift).visibility)
        assertEquals("3", screen.findViewById<TextView>(R.id.textGifts).text.toString())
    }

    @Test
    fun languageLabelOpensTheDialogAndShowsTheChoice() {
        val screen = home()
        // Tapping the language label opens a dialog; choosing German closes it, updates the label
        // and stores de in Prefs.
        screen.findViewById<TextView>(R.id.txtLanguage).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        viewWithText(dialog.window!!.decorView, "German (Deutsch)")!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("German", screen.findViewById<TextView>(R.id.txtLanguage).text.toString())
        assertEquals("de", Prefs.getLanguage(app))
    }

    @Test
    fun legacyInstanceIsMigratedAndTheDatabaseCopiedOnce() {
        val legacy = File(app.filesDir, "instance.txt")
        // The old instance.txt holds key=value lines; home moves the user id, name and score into
        // Prefs and deletes the file.
        legacy.writeText("user_id=7\nuser_name=Giulia\nscore=120\ngifts=2\n")
        home()
        assertFalse(legacy.exists())
        assertEquals(7, Prefs.getUserId(app))
        assertEquals("Giulia", Prefs.getName(app))
        assertEquals(120, Prefs.getScore(app))

        // Home creates data.db; a row is added to it, and after a second start the table still
        // holds exactly that one row, so the database is not copied again.
        val db = File(app.filesDir, "data.db")
        assertTrue(db.exists())
        app.openOrCreateDatabase(db.path, 0, null).use { it.execSQL("INSERT INTO Data2 (Col1, Col2) VALUES (0, 'Animals')") }
        home()
        app.openOrCreateDatabase(db.path, 0, null).use {
            it.rawQuery("SELECT COUNT(*) FROM Data2", null).use { c -> c.moveToFirst(); assertEquals(1, c.getInt(0)) }
        }
    }
}
