package app.vocab

import android.app.Activity

/**
 * The rate-the-app prompt that PicturePickForm asks for after a run of correct answers. There is
 * no app store to send a rating to here, so it is never due and shows nothing.
 */
object AppRating {
    fun showIfDue(activity: Activity) {}
}
