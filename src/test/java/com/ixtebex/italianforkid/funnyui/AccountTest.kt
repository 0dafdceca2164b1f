/*
 * Drives the app's screens under Robolectric against a BackendServer that is started for each test
 * and reached through the backend.url property. Volley answers on its own threads, so checks that
 * wait for a reply poll with waitFor, which lets real time pass and advances the main looper in
 * turns. post() sends raw requests for what other users do, and Prefs holds the local user state
 * that tests seed and read. setUp resets the global request lock and pauses frames before any
 * screen is built.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.vocab.Prefs
import app.vocab.setActive
import backend.BackendServer
import com.ixtebex.italianforkid.R
import com.ixtebex.italianforkid.WordMeaningDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** Name and avatar, passcode sync, leaderboards, version check and word meanings, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * This application object is the context for every Prefs read and write.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // With frames paused, animations advance only when idle() moves the looper clock.
        ShadowChoreographer.setPaused(true)
        setActive(false) // the request lock is a global shared by every test
        server = BackendServer.start(0)
        // Every request the app makes goes to this test's server at the URL held in this property.
        System.setProperty("backend.url", server.baseUrl())
    }

    @After
    fun tearDown() {
        // runCatching lets tearDown go on to clear the property even if stop throws, for example
        // after wordListShowsTheMeaningsOfTheRowsWord has already stopped the server.
        runCatching { server.stop() }
        // Cleared so no later test in the same JVM reaches a stopped server.
        System.clearProperty("backend.url")
    }

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Volley answers on its own threads: lets real time pass until [done] holds (at most 5 s). */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is 5 s of real time. Each pass sleeps 20 ms and then advances the looper 20
        // ms, which runs the callbacks Volley has posted to the main thread. The test fails with
        // "timed out" once the deadline passes and done() is still false.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle(20)
        }
    }

    /**
     * setup() takes the activity through create, start and resume; the idle that follows runs work
     * posted during those steps.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    private fun home() = start(StartScreenForm::class.java)

    /** Taps [id] on [from] and starts the screen it asks for. */
    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): T {
        // The click only records the intent. Reading it back, checking its target class and
        // building that activity with it keeps the extras the click put in.
        from.findViewById<View>(id).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return start(cls, intent)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** A direct POST to the stand-in, for what other users do. */
    private fun post(endpoint: String, vararg nameValues: String): String {
        val c = URL(server.baseUrl() + "/i4k/" + endpoint).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // Only the values are URL-encoded and the status code is not checked, so names must be
        // plain.
        val body = nameValues.toList().chunked(2).joinToString("&") { it[0] + "=" + URLEncoder.encode(it[1], "UTF-8") }
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.use { String(it.readAllBytes()) }
    }

    /**
     * Sends no course fields, and returns the first object of the reply with userid and passcode.
     */
    private fun register(name: String, score: Int): JSONObject =
        JSONArray(post("new_user_v4.php", "name", name, "score", "$score", "avatar", "avatar 2")).getJSONObject(0)

    /**
     * Returns the most recent dialog that is still showing and holds a view with this id, or null
     * if there is none.
     */
    private fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    @Test
    fun nameRegistersThenEditsTheSameUserAndTheAvatarIsSent() {
        val screen = open(home(), R.id.signinText, UserNameActivity::class.java)
        val name = screen.findViewById<EditText>(R.id.username)
        val ok = screen.findViewById<View>(R.id.accept)
        // " Al  " is five characters but is still rejected, so the length is checked after
        // trimming. Together with the 21 A's, this shows the range is 3 to 20.
        for (bad in listOf("Al", " Al  ", "A".repeat(21))) {
            name.setText(bad)
            ok.performClick()
            assertEquals("Length of name must be between 3 and 20.", text(screen, R.id.info))
        }
        // No registration was sent, so the stored id stays 0.
        assertEquals(0, Prefs.getUserId(app))

        name.setText("  Anna ")
        ok.performClick()
        waitFor { text(screen, R.id.info).startsWith("Successfully") }
        val id = Prefs.getUserId(app)
        val passcode = text(screen, R.id.passcode)
        // The passcode view shows the passcode followed by the user id, the same form that
        // sync_user.php accepts.
        assertTrue(id > 0 && passcode.length > 6 && passcode.endsWith("$id"))
        assertEquals("Anna", Prefs.getName(app))

        // An avatar tap saves and sends the avatar; the name typed but not accepted stays unsaved.
        name.setText("Zed")
        // Grid cell 2 is the third avatar, which is saved as "avatar 3".
        screen.findViewById<GridView>(R.id.gridView).getChildAt(2).findViewById<View>(R.id.image).performClick()
        assertEquals("avatar 3", Prefs.getAvatar(app))
        waitFor { text(screen, R.id.info) == "Done." }
        // Only the accept button saves the name, so the typed "Zed" is dropped.
        assertEquals("Anna", Prefs.getName(app))

        name.setText("Annabella")
        ok.performClick()
        waitFor { text(screen, R.id.info).startsWith("Successfully") }
        // The same id shows that the second accept edits the user instead of registering a new
        // one.
        assertEquals(id, Prefs.getUserId(app))
        val saved = JSONArray(post("sync_user.php", "passcode", passcode)).getJSONObject(0)
        assertEquals(listOf(id, "Annabella", "avatar 3"), listOf(saved.getInt("userid"), saved.getString("name"), saved.getString("avatar")))

        val back = home()
        assertEquals("Annabella", text(back, R.id.textWelcome))
        // The avatar picture loads asynchronously, so the test waits for the drawable.
        waitFor { back.findViewById<ImageButton>(R.id.btnAvatar).drawable != null } // avatar_3.png
    }

    @Test
    fun passcodeSyncsTheUserAfterConfirmation() {
        // This user is created by a raw post, as if registered on another install.
        val user = JSONArray(post("new_user_v4.php", "name", "Giulia", "score", "40", "avatar", "avatar 5",
            "abccourse", "3", "vocabcourse", "4", "preschool", "2")).getJSONObject(0)
        val id = user.getInt("userid")
        val screen = open(home(), R.id.btnAvatar, UserNameActivity::class.java)
        val passcode = screen.findViewById<EditText>(R.id.passcode)
        val sync = screen.findViewById<View>(R.id.btnSync)

        // The right id with a wrong passcode part gets the "Incorrect Passcode" message in a
        // dialog.
        passcode.setText("zzzzzz$id")
        sync.performClick()
        waitFor { dialogWith(R.id.message)?.findViewById<TextView>(R.id.message)?.text?.toString() == "Incorrect Passcode" }
        passcode.setText("ab1257") // six characters are sent too
        sync.performClick()
        // The button is disabled at once after the click, which blocks a second request until the
        // reply arrives.
        assertFalse(sync.isEnabled) // until the server answers
        waitFor { sync.isEnabled }

        // The passcode plus the id brings up the confirmation dialog.
        passcode.setText(user.getString("passcode") + id)
        sync.performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(0, Prefs.getUserId(app)) // nothing changes before the confirmation
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The server's abccourse 3 becomes the current level, vocabcourse 4 the level-two
        // progress, and preschool 2 the level-one progress.
        assertEquals(listOf(id, 40, 3, 4, 2), listOf(Prefs.getUserId(app), Prefs.getScore(app), Prefs.getCurrentLevel(app),
            Prefs.getLevelTwoProgress(app), Prefs.getLevelOneProgress(app)))
        assertEquals("Giulia" to "avatar 5", Prefs.getName(app) to Prefs.getAvatar(app))
        // The shown score follows the synced total of 40.
        assertEquals("40", text(screen, R.id.score))
    }

    /**
     * The loading view is gone once the board's reply has been handled.
     */
    private fun loaded(a: Activity) = waitFor { a.findViewById<View>(R.id.loading).visibility == View.GONE }

    /**
     * The row is built from the adapter, so rows beyond those drawn can be checked too. Position r
     * holds rank r on the first page; an empty page has count 1, so position 0 is not a rank.
     */
    private fun row(a: Activity, position: Int): View {
        val list = a.findViewById<ListView>(R.id.lstList)
        return list.adapter.getView(position, null, list)
    }

    private fun tap(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        loaded(a)
    }

    @Test
    fun leaderboardPagesRanksAndCountsTheNewScoreOnce() {
        for (i in 1..150) register("user$i", i) // user i has score i
        // Users 52 to 150 are the 99 scores above 51. With user51 tied at 51, user50 is placed
        // first, so the rank is 99 + 1 = 100.
        Prefs.setUserId(app, 50)
        Prefs.setName(app, "user50")
        Prefs.addScore(app, 1) // 51 beats user51 on the id: rank 100
        val board = open(home(), R.id.board, LeaderboardActivity::class.java)
        loaded(board)
        // The pending point is cleared once the board has sent it.
        assertEquals(0, Prefs.getAddScore(app))
        assertEquals("Me #100", text(board, R.id.myrank))
        val top = row(board, 1)
        assertEquals(listOf("user150", "150"), listOf(text(top, R.id.name), text(top, R.id.score)))
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.imgRank).visibility) // a star for the top ten
        val eleventh = row(board, 11)
        assertEquals("11", text(eleventh, R.id.rank))
        assertEquals(View.GONE, eleventh.findViewById<View>(R.id.imgRank).visibility)
        val mine = row(board, 100)
        assertEquals(listOf("100", "user50", "51"), listOf(text(mine, R.id.rank), text(mine, R.id.name), text(mine, R.id.score)))
        // Only the player's own row gets this green background.
        assertEquals(Color.rgb(177, 255, 106), (mine.background as ColorDrawable).color)
        assertEquals(Color.WHITE, (row(board, 99).background as ColorDrawable).color)

        tap(board, R.id.btnNextPage)
        assertEquals("101", text(row(board, 1), R.id.rank))
        // Page 2 would start at rank 201, past all 150 users, so the list keeps only its count-1
        // entry.
        tap(board, R.id.btnNextPage) // past the end: an empty page, and the pager starts over
        assertEquals(1, board.findViewById<ListView>(R.id.lstList).adapter.count)
        // The next tap after the empty page shows rank 101 again.
        tap(board, R.id.btnNextPage)
        assertEquals("101", text(row(board, 1), R.id.rank))
        tap(board, R.id.btnPreviousPage)
        assertEquals("user150", text(row(board, 1), R.id.name))
        tap(board, R.id.btnNextPage)
        tap(board, R.id.btnYourPage) // rank 100 is on the first page
        // With 51 and not 52, the pending point was added once across all these requests.
        assertEquals("51", text(row(board, 100), R.id.score)) // the new point counted once
        tap(board, R.id.btnNextPage)
        tap(board, R.id.btnTopPage)
        assertEquals("1", text(row(board, 1), R.id.rank))
    }

    @Test
    fun pointsEarnedBeforeRegisteringCountOnce() {
        // These 3 points are earned before any name is set.
        Prefs.addScore(app, 3)
        val screen = open(home(), R.id.signinText, UserNameActivity::class.java)
        screen.findViewById<EditText>(R.id.username).setText("Nina")
        screen.findViewById<View>(R.id.accept).performClick()
        waitFor { text(screen, R.id.info).startsWith("Successfully") }
        val board = open(home(), R.id.board, LeaderboardActivity::class.java)
        loaded(board)
        // After registering, the board shows 3, not 6.
        assertEquals(listOf("Nina", "3"), listOf(text(row(board, 1), R.id.name), text(row(board, 1), R.id.score)))
        // Two more points make 5 in total, which shows the first 3 were not sent again.
        Prefs.addScore(app, 2)
        val again = open(home(), R.id.board, LeaderboardActivity::class.java)
        loaded(again)
        assertEquals("5", text(row(again, 1), R.id.score))
    }

    @Test
    fun withoutANameTheBoardsAskForOneAndTheDailyBoardPages() {
        // Each user registers with 0 points and then sends i points through the daily board, so
        // day101 leads today with 101.
        for (i in 1..101) {
            val id = register("day$i", 0).getInt("userid")
            post("get_daily_scores.php", "userid", "$id", "addscore", "$i")
        }
        // These 9 pending points cannot be sent without a user.
        Prefs.addScore(app, 9)
        val note = "You need to set your name to submit your score"
        val board = start(LeaderboardActivity::class.java)
        loaded(board)
        assertEquals(note, text(board, R.id.info))
        val daily = open(board, R.id.btnDailyBoard, LeaderboardDailyActivity::class.java)
        loaded(daily)
        assertEquals(note, text(daily, R.id.info))
        assertEquals(listOf("day101", "101"), listOf(text(row(daily, 1), R.id.name), text(row(daily, 1), R.id.score)))
        tap(daily, R.id.btnNextPage)
        val last = row(daily, 1)
        // The second daily page begins at rank 101, so daily pages also hold 100 rows.
        assertEquals(listOf("101", "day1", "1"), listOf(text(last, R.id.rank), text(last, R.id.name), text(last, R.id.score)))
    }

    @Test
    fun homeOffersTheUpgradeOnlyWhenTheServerVersionDiffers() {
        // An absent dialog cannot be waited for, so the test lets 1 s of real time pass before
        // checking.
        home() // the server says 1.0, as installed
        val end = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < end) { Thread.sleep(20); idle(20) }
        assertNull(dialogWith(R.id.btnNO))

        // The server now reports a version other than the installed 1.0.
        server.setVersion("2.0")
        val home = home()
        waitFor { dialogWith(R.id.btnNO) != null }
        dialogWith(R.id.btnNO)!!.findViewById<View>(R.id.btnYES).performClick()
        // YES starts the app's store page, read back from the next started intent.
        assertEquals("market://details?id=com.example.italianforkid", shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun wordListShowsTheMeaningsOfTheRowsWord() {
        val list = open(home(), R.id.allwordsText, WordListActivity::class.java)
        list.findViewById<EditText>(R.id.txtSearch).setText("gatto")
        idle()
        val rows = list.findViewById<ListView>(R.id.lstList)
        // Only the rows that are laid out are searched, which is enough once the filter has
        // narrowed the list.
        val cat = (0 until rows.childCount).map { rows.getChildAt(it) }.first { text(it, R.id.word) == "gatto" }
        cat.findViewById<View>(R.id.phonic).performClick()
        val dialog = ShadowDialog.getLatestDialog() as WordMeaningDialog
        val content = dialog.findViewById<TextView>(R.id.txtContent)
        // The dialog shows LOADING... until the server replies.
        waitFor { content.text.toString() != "LOADING..." }
        val shown = content.text.toString()
        for (part in listOf("noun", "a small domesticated animal", "Synonyms: house cat, domestic cat", "The cat purred on the sofa", "The big cats live")) {
            assertTrue(shown, shown.contains(part))
        }

        dialog.findViewById<EditText>(R.id.txtHeader).setText("qwerty")
        dialog.findViewById<View>(R.id.imgSearch).performClick()
        waitFor { content.text.toString() != "LOADING..." }
        // An unknown word shows NOT FOUND rather than an error.
        assertTrue(content.text.toString().contains("NOT FOUND"))

        // With the server stopped, the request fails and the dialog reports a network error.
        server.stop()
        dialog.findViewById<View>(R.id.imgSearch).performClick()
        waitFor { content.text.toString() == "Network Error" }
    }
}
