/*
 * Advances the given MatrixGameForm to its next question when run.
 */
package com.ixtebex.italianforkid.funnyui

class NextQuestionRunnable internal constructor(private val form: MatrixGameForm) : Runnable {
    override fun run() {
        form.showNextQuestion()
    }
}
