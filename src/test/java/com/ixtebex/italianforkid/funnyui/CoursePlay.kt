package com.ixtebex.italianforkid.funnyui

import android.app.Activity
import android.content.ClipData
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.vocab.VocabWord
import com.ixtebex.italianforkid.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The games of a vocabulary or preschool lesson, played in course mode as a child plays them.
// Shared by CoursesTest (the lesson chains) and CourseGamesTest (the games' pass rules); idleSteps
// and pickPictures serve the topic game tests too.

/** Runs the main looper for [ms] in 100 ms steps, so animations started by other animations' ends run too. */
internal fun idleSteps(ms: Long) {
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
        left -= 100
    }
}

/** Taps a view the child can see. */
internal fun tapShown(v: View) {
    assertTrue("${v.resources.getResourceEntryName(v.id)} is not shown", v.isShown)
    v.performClick()
}

private fun children(a: Activity, id: Int) = a.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

private fun pictures(a: Activity, n: Int) = (1..n).map { a.findViewById<View>(a.resources.getIdentifier("imgPic$it", "id", a.packageName)) }

/** Waits for the course result's button (it bounces in after 3 s) and taps it: CONTINUE goes on, Try again starts over. */
internal fun goOn(game: Activity, button: Int = R.id.btnCourseNext) {
    idleSteps(4500)
    tapShown(game.findViewById(button))
    idleSteps(100)
}

/** PicturePickForm: the first [right] of [rounds] rounds answered right, the others left to time out; Next after each. */
internal fun pickPictures(game: Activity, rounds: Int, right: Int) = repeat(rounds) { round ->
    if (round < right) {
        val word = game.findViewById<TextView>(R.id.txtWord).text.toString().lowercase()
        pictures(game, 9).first { it.tag == word }.performClick()
    } else idleSteps(120_000)
    idleSteps(1500)
    tapShown(game.findViewById(R.id.nextWord))
    idleSteps(1000)
}

/** GameEasyForm (3 pictures) or GameMediumForm (4): the first [right] of [rounds] rounds answered right, the rest timed out. */
internal fun listen(game: Activity, choices: Int, rounds: Int, right: Int) = repeat(rounds) { round ->
    if (round < right) {
        pictures(game, choices).first { it.tag == "1" }.performClick()
        Thread.sleep(1600) // the game waits 1.5 s of real time on a worker thread before the next round
        idleSteps(700)
    } else idleSteps(120_100)
}

/** WordGameNewForm: spells each word (in lesson order) with the letter tiles and taps Next; the last Next goes on. */
internal fun spell(game: Activity, words: List<VocabWord>) = words.forEach { w ->
    idleSteps(500) // a new word first slides the info pane out (300 ms), as a child takes longer than that to spell
    w.word.forEach { c ->
        children(game, R.id.flowButtons).first { it.isEnabled && (it as TextView).text.toString() == c.uppercase() }.performClick()
    }
    idleSteps(300)
    tapShown(game.findViewById(R.id.btnNext))
}

/** ShuffledWordForm: swaps the tiles of [count] words back into order (the prompt is the English word) and taps Next. */
internal fun unshuffle(game: Activity, words: List<VocabWord>, count: Int) = repeat(count) {
    assertFalse(game.findViewById<View>(R.id.relCourseResult).isShown)
    val w = words.first { it.english == game.findViewById<TextView>(R.id.txtWord).text.toString() }
    w.italian.split(" ").zip(listOf(R.id.relWord1, R.id.relWord2, R.id.relWord3)).forEach { (part, row) ->
        val tiles = children(game, row).map { it as TextView }
        for (i in part.indices) if (tiles[i].text.toString() != part[i].toString()) {
            tiles[i].performClick()
            tiles.drop(i + 1).first { it.text.toString() == part[i].toString() }.performClick()
        }
    }
    idleSteps(500)
    tapShown(game.findViewById(R.id.nextWord))
    idleSteps(500)
}

/** MatchGameNewForm: turns up each pair of cards; Next shows only once every pair is found. */
internal fun pairCards(game: Activity) {
    for (pair in children(game, R.id.gridCards).groupBy { (it.tag as VocabWord).word }.values) {
        assertFalse(game.findViewById<View>(R.id.nextWord).isShown)
        pair.forEach { it.performClick() }
    }
    idleSteps(100)
}

/** MatchTheHalvesForm: joins the five left halves to their right halves, closing each word's picture, then taps Next. */
internal fun matchHalves(game: Activity) {
    val rights = listOf(R.id.cmdRight1, R.id.cmdRight2, R.id.cmdRight3, R.id.cmdRight4, R.id.cmdRight5).map { game.findViewById<TextView>(it) }
    for (left in listOf(R.id.cmdLeft1, R.id.cmdLeft2, R.id.cmdLeft3, R.id.cmdLeft4, R.id.cmdLeft5).map { game.findViewById<TextView>(it) }) {
        val right = rights.first { it.isShown && left.text.toString() + it.text == (left.tag as VocabWord).word }
        left.performClick(); right.performClick()
        idleSteps(100)
        tapShown(game.findViewById(R.id.btnCloseVocabImage))
        idleSteps(1000)
    }
    tapShown(game.findViewById(R.id.cmdNext))
}

/** PuzzleGameForm: drags the four pieces into their slots in order (Continue shows only then) and taps Continue. */
internal fun solvePuzzle(game: Activity) {
    val obtain = DragEvent::class.java.methods.first { it.name == "obtain" && it.parameterCount == 12 }
    listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3, R.id.btnPic4).forEachIndexed { part, slot ->
        assertFalse(game.findViewById<View>(R.id.btnContinue).isShown)
        val drop = obtain.invoke(null, DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, null, null,
            ClipData.newPlainText("", "$part"), null, null, true) as DragEvent
        game.findViewById<View>(slot).dispatchDragEvent(drop)
        idleSteps(100)
    }
    idleSteps(1000)
    tapShown(game.findViewById(R.id.btnContinue))
    idleSteps(100)
}
