/*
 * Makes the given MatrixGameForm's result pane visible when run, through relInfo.
 */
package com.ixtebex.italianforkid.funnyui

import android.view.View

class ShowInfoRunnable internal constructor(private val form: MatrixGameForm) : Runnable {
    override fun run() {
        form.relInfo.visibility = View.VISIBLE
    }
}
