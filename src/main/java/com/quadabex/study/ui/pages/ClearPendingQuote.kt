/*
 * Callable action that resets the shared pending-quote state to null; calling it again when
 * already null changes nothing.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

/**
 * Clears the pending quote.
 */
internal class ClearPendingQuote(
    private val pendingQuote: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() { pendingQuote.value = null }
}
