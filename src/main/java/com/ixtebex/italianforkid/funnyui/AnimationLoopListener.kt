package com.ixtebex.italianforkid.funnyui

import android.animation.Animator

/**
 * Restarts the animation every time it ends, so a finite repeat count becomes an endless loop.
 * A cancelled animation stays stopped: the end callback that follows a cancel does not restart it.
 */
class AnimationLoopListener : Animator.AnimatorListener {
    private var cancelled = false

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        if (cancelled) return
        try {
            animation.start()
        } catch (e: Exception) {
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    override fun onAnimationStart(animation: Animator) {
        cancelled = false
    }
}
