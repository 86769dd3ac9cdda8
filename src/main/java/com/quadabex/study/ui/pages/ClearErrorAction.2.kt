package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/**
 * Callback that clears the shared error state by setting it to null.
 */
internal class ClearErrorAction(
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        error.value = null
    }
}
