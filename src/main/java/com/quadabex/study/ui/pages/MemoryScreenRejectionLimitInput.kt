/*
 * Sanitises typed text for the rejection limit by keeping only digits and at most two of them, so
 * "a1b23" becomes "12".
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class MemoryScreenRejectionLimitInput(
    private val rejectionLimit: MutableState<String>
) : Function1<String, Unit> {

    override fun invoke(input: String) {
        setRejectionLimit(rejectionLimit, input.filter(Char::isDigit).take(2))
    }
}
