package app.vocab

import android.app.Activity

/**
 * The set-up that CongratCompletionForm asks for when it opens. What it should set up is not known
 * yet, so it does nothing.
 */
object AppSetup {
    fun setup(activity: Activity) {
    }
}
