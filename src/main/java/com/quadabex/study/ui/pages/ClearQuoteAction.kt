/*
 * Callback object for () -> Unit slots; each call sets pendingQuote to null.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** Drops the pending quote chip. */
private class ClearQuoteAction(private val pendingQuote: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        pendingQuote.value = null
    }
}
