package com.ixtebex.italianforkid.funnyui

import android.animation.Animator

/**
 * Restarts the animation every time it ends, so a finite repeat count becomes an endless loop.
 */
class AnimationLoopListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        try {
            animation.start()
        } catch (e: Exception) {
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
