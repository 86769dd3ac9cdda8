/*
 * Turns the list callback into a no-argument function that reads the ordered list only when
 * invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class CaptureImageOrderApply(
    private val onApply: (List<String>) -> Unit,
    private val ordered: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        onApply(ordered.value)
    }
}
