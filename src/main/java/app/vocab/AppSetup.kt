package app.vocab

import android.app.Activity

/**
 * The set-up that CongratCompletionForm asks for when it opens. It has nothing to set up, so it
 * does nothing.
 */
object AppSetup {
    fun setup(activity: Activity) {
    }
}
