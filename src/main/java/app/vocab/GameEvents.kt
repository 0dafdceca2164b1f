package app.vocab

import android.app.Activity

/**
 * Hooks the games call at fixed points of play. MatchTheHalvesForm reports each completed round
 * outside a course; nothing listens to it here.
 */
object GameEvents {
    fun onRoundCompleted(activity: Activity) {}
}
