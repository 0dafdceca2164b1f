/*
 * Hides GameEasyForm's info panel once its exit animation ends.
 */
package com.ixtebex.italianforkid.funnyui

import android.view.View

class HideInfoRunnable(private val form: GameEasyForm) : Runnable {


    override fun run() {
        form.relInfo!!.visibility = View.INVISIBLE
    }
}
