/*
 * Robolectric tests for the gift, sticker album, remove-ads and maths screens, checking what is
 * shown on screen and the values stored in Prefs and the sticker database. Each test builds real
 * activities with buildActivity(...).setup() and clicks their views. Robolectric only records the
 * Intent a tap sends, so the test reads it back as nextStartedActivity and starts the target
 * itself. Frame callbacks are paused before every test, and purchases recorded on BillingClient
 * are cleared after each one. The idle helper then moves the paused main looper forward by a set
 * time, so posted and delayed work has run before the assertions.
 */
package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import app.vocab.Prefs
import app.vocab.getDatabase
import com.android.billingclient.api.BillingClient
import com.ixtebex.italianforkid.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Gifts, the sticker album, the remove-ads purchase and the maths games. */
@RunWith(RobolectricTestRunner::class)
class RewardsTest {

    /**
     * Application context used for Prefs reads and writes and for building intents; the screens
     * under test write to the same Prefs.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * With the Choreographer paused, frame callbacks never run on their own, so only idle() moves
     * time forward.
     */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * A purchase made with recordPurchaseForTest would otherwise stay on BillingClient and make
     * ads appear removed in later tests.
     */
    @After
    fun forgetPurchases() = BillingClient.clearPurchasesForTest()

    /**
     * Runs every main-looper task that falls due within ms milliseconds; 100 ms covers work posted
     * without delay, and tests that wait on timers pass a larger value such as 1000.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns the controller rather than the activity so that tests can call pause().resume() on
     * home and make it read Prefs again.
     */
    private fun homeController(): ActivityController<StartScreenForm> =
        Robolectric.buildActivity(StartScreenForm::class.java, Intent(app, StartScreenForm::class.java)).setup().also { idle() }

    /** Taps the view on the screen and starts the activity the tap opened, checking its class. */
    private fun <T : Activity> follow(from: Activity, viewId: Int, cls: Class<T>): T {
        from.findViewById<View>(viewId).performClick()
        // Reading nextStartedActivity removes that Intent from the shadow's queue, so each tap's
        // Intent can be read only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // The recorded Intent is passed on, so the new screen gets the same extras the tap put in
        // it.
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The four answer buttons, in a fixed order; the maths tests search them by their labels.
     */
    private fun buttons(a: Activity) =
        listOf(R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4).map { a.findViewById<Button>(it) }

    @Test
    fun openingAGiftFromHomeUsesOneGiftOnceAndRecordsASticker() {
        Prefs.setGifts(app, 3)
        val home = homeController()
        val gifts = follow(home.get(), R.id.btnGift, GetStickersForm::class.java)
        // Two different gift boxes are tapped, but only one gift may be used: the count goes from
        // 3 to 2 and exactly one sticker row exists, with count 1.
        gifts.findViewById<View>(R.id.btnGift2).performClick()
        gifts.findViewById<View>(R.id.btnGift3).performClick()
        assertEquals(2, Prefs.getGifts(app))
        val won = getDatabase()!!.loadStickerNames()
        assertEquals(1, won.size)
        assertEquals(1, won[0].count)
        // The sticker image's contentDescription holds the won sticker's name, which ties the
        // picture shown to the stored row.
        assertEquals(won[0].name, gifts.findViewById<View>(R.id.imgSticker).contentDescription)

        // Pausing and resuming home makes it show the gift count again, which must now read 2.
        home.pause().resume()
        idle()
        assertEquals("2", text(home.get(), R.id.textGifts))
    }

    @Test
    fun withoutGiftsNothingCanBeOpened() {
        val home = homeController().get()
        // No gifts were set, so the count is 0 when the gift screen opens.
        val gifts = Robolectric.buildActivity(GetStickersForm::class.java, Intent(home, GetStickersForm::class.java)).setup().get()
        assertEquals(View.INVISIBLE, gifts.findViewById<View>(R.id.btnGift1).visibility)
        // A click forced on the hidden button must still use no gift and add no sticker.
        gifts.findViewById<View>(R.id.btnGift1).performClick()
        assertEquals(0, Prefs.getGifts(app))
        assertTrue(getDatabase()!!.loadStickerNames().isEmpty())
    }

    @Test
    fun albumShowsEveryStickerWonWithItsCount() {
        val home = homeController().get()
        val db = getDatabase()!!
        // Sticker 5 wins twice and two named stickers win once each; the album is expected to show
        // sticker_005 with x2 first, then dragon and s3_zeus with x1.
        db.incrementSticker(5)
        db.incrementSticker(5)
        db.incrementStickerName("s3_zeus")
        db.incrementStickerName("dragon")
        val album = follow(home, R.id.btnStickers, StickersForm::class.java)
        val grid = album.findViewById<GridView>(R.id.gridStickers)
        // Each grid cell is a ViewGroup that holds the sticker image and its count label.
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
        assertEquals(listOf("sticker_005", "dragon", "s3_zeus"), cells.map { it.findViewById<View>(R.id.imgSticker).contentDescription })
        assertEquals(listOf("x2", "x1", "x1"), cells.map { it.findViewById<TextView>(R.id.txtCount).text.toString() })
        // The empty-album message is hidden as soon as at least one sticker has been won.
        assertEquals(View.GONE, album.findViewById<View>(R.id.txtEmpty).visibility)
    }

    @Test
    fun removeAdsPurchaseIsNotCompletedWhenUnpaid() {
        val screen = follow(homeController().get(), R.id.btnRemoveAds, RemoveAdsForm::class.java)
        val buy = screen.findViewById<Button>(R.id.btnBuy)
        // One second of main-looper time passes before the test checks that Buy is enabled.
        idle(1000)
        assertTrue(buy.isEnabled)
        // No purchase was recorded on BillingClient for this test, so the flow ends unpaid: the
        // retry message appears and the ads flag stays 0.
        buy.performClick()
        idle()
        assertEquals("The purchase did not complete. Please try again.", text(screen, R.id.txtMessage))
        assertEquals(0, Prefs.getAdsRemoved(app))
    }

    @Test
    fun adsFlagFollowsThePurchaseStateAndBannersStayAway() {
        // Each call builds a new topic screen for the topic Animals and counts the children of its
        // ad container: 1 means a banner was added, 0 means none.
        val banner = { Robolectric.buildActivity(TopicActionsForm::class.java, Intent(app, TopicActionsForm::class.java).putExtra("Topic", "Animals"))
            .setup().get().findViewById<ViewGroup>(R.id.adViewContainerMain).childCount }
        val home = homeController()
        assertEquals(0, Prefs.getAdsRemoved(app))
        assertEquals(1, banner())

        // After a remove_ads purchase is recorded, home is resumed so that it checks purchases
        // again; the flag becomes 1 and new screens add no banner.
        BillingClient.recordPurchaseForTest("remove_ads")
        home.pause().resume()
        idle()
        assertEquals(1, Prefs.getAdsRemoved(app))
        assertEquals(0, banner())

        // After the purchase is cleared, the flag goes back to 0, so it tracks the current
        // purchase state and does not stay set once it has been set.
        BillingClient.clearPurchasesForTest()
        home.pause().resume()
        idle()
        assertEquals(0, Prefs.getAdsRemoved(app))
    }

    @Test
    fun mathsLessonsOpenCountingWithTheirLevelAndCalculatingWithLevelOne() {
        val maths = follow(homeController().get(), R.id.game, MathsForm::class.java)
        val list = maths.findViewById<ListView>(R.id.lstList)
        // Taps the first four lesson rows in turn and takes each Intent off the queue right after
        // its tap; rows 0 to 2 must open counting at levels 1, 2 and 3, and row 3 must open
        // calculating at level 1.
        val opened = (0..3).map {
            list.performItemClick(list.getChildAt(it), it, it.toLong())
            shadowOf(maths).nextStartedActivity
        }
        assertEquals(listOf(MathsCountingForm::class.java.name, MathsCountingForm::class.java.name,
            MathsCountingForm::class.java.name, MathsCalculatingForm::class.java.name), opened.map { it.component!!.className })
        // A missing level extra would read as the default 0 and fail this check.
        assertEquals(listOf(1, 2, 3, 1), opened.map { it.getIntExtra("level", 0) })
    }

    /** Taps a wrong answer, then the right one, then the right one again. */
    private fun answerWrongThenRight(screen: Activity, answer: Int) {
        // Any button whose label differs from the answer counts as wrong; single() also requires
        // that exactly one button shows the answer.
        val wrong = buttons(screen).first { it.text.toString() != answer.toString() }
        wrong.performClick()
        assertEquals("WRONG - TRY AGAIN", text(screen, R.id.txtMessage))
        assertEquals(0, Prefs.getScore(app))
        val right = buttons(screen).single { it.text.toString() == answer.toString() }
        right.performClick()
        // The second tap on the right answer must not score again, so the score stays at 1.
        right.performClick()
        assertEquals(1, Prefs.getScore(app))
        assertEquals("1", text(screen, R.id.score))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btnNext).visibility)
    }

    @Test
    fun countingScoresTheNumberOfPicturesAfterAWrongTry() {
        val screen = Robolectric.buildActivity(MathsCountingForm::class.java,
            Intent(app, MathsCountingForm::class.java).putExtra("level", 1)).setup().get()
        // The number of pictures in flowPictures is the answer; at level 1 it is between 1 and 5.
        val pictures = screen.findViewById<ViewGroup>(R.id.flowPictures).childCount
        assertTrue(pictures in 1..5)
        answerWrongThenRight(screen, pictures)
    }

    @Test
    fun calculatingScoresTheSumAfterAWrongTry() {
        val screen = Robolectric.buildActivity(MathsCalculatingForm::class.java,
            Intent(app, MathsCalculatingForm::class.java).putExtra("level", 1)).setup().get()
        // The question reads, for example, "3 + 4 = ?"; at level 1 both numbers are from 1 to 5,
        // and the right answer is their sum, 7 in this case.
        val (a, b) = Regex("(\\d+) \\+ (\\d+) = \\?").find(text(screen, R.id.txtQuestion))!!.destructured
        assertTrue(a.toInt() in 1..5 && b.toInt() in 1..5)
        answerWrongThenRight(screen, a.toInt() + b.toInt())
    }

    @Test
    fun countingRangeGrowsWithTheLevel() {
        val screen = Robolectric.buildActivity(MathsCountingForm::class.java,
            Intent(app, MathsCountingForm::class.java).putExtra("level", 3)).setup().get()
        // Forty rounds at level 3: in each round exactly one button shows the picture count, and
        // every label is from 1 to 20. Next moves to a new round, and at least one count must be
        // above 10, which is past the level 1 range.
        val counts = (1..40).map {
            val n = screen.findViewById<ViewGroup>(R.id.flowPictures).childCount
            assertEquals(1, buttons(screen).count { it.text.toString() == n.toString() })
            assertTrue(buttons(screen).all { it.text.toString().toInt() in 1..20 })
            screen.findViewById<View>(R.id.btnNext).performClick()
            n
        }
        assertTrue(counts.all { it in 1..20 } && counts.any { it > 10 })
    }
}
