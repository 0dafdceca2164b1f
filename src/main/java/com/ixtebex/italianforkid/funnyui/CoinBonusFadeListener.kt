/*
 * Animator listener that makes the form's coin bonus container visible when the coin enter
 * animation starts, because checkAnswer hides that container just before; the end, cancel and
 * repeat callbacks do nothing.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.view.View

import com.ixtebex.italianforkid.R

internal class CoinBonusFadeListener(private val form: WordGameForm) :
    AnimatorListener {
    override fun onAnimationStart(a: Animator) {
        //must show animation view before coin bonus animation--
        form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
    }

    override fun onAnimationEnd(a: Animator) {}
    override fun onAnimationCancel(a: Animator) {}
    override fun onAnimationRepeat(a: Animator) {}
}
