/*
 * Animator listener that starts the animator again each time it ends, so one run becomes an
 * endless loop; any exception thrown by the restart is ignored.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.animation.Animator.AnimatorListener

class RepeatingAnimatorListener : AnimatorListener {
    override fun onAnimationStart(a: Animator) {}
    override fun onAnimationEnd(a: Animator) {
        try {
            a.start()
        } catch (ex: Exception) {
        }
    }

    override fun onAnimationCancel(a: Animator) {}
    override fun onAnimationRepeat(a: Animator) {}
}
