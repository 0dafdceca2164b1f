/*
 * Animator listener for the coin exit animation. On start it makes the form's coin bonus container
 * visible, and on end it calls onCoinBonusFinished, which runs nextQuestion, so the next word
 * appears only after the coins have left.
 */
package com.ixtebex.italianforkid.funnyui

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.view.View

import com.ixtebex.italianforkid.R

internal class CoinBonusListener(private val form: WordGameForm) :
    AnimatorListener {
    override fun onAnimationStart(a: Animator) {
        //must show animation view before coin bonus animation--
        form.findViewById<View>(R.id.coinbonusContainer).visibility = View.VISIBLE
    }

    //coins bounce out .... next--
    override fun onAnimationEnd(a: Animator) {
        form.onCoinBonusFinished()
    }

    override fun onAnimationCancel(a: Animator) {}
    override fun onAnimationRepeat(a: Animator) {}
}
