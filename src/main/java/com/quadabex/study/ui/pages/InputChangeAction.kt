/*
 * Stores each new string from the text field in input, replacing the old value whole.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** Text-field change handler. */
private class InputChangeAction(private val input: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        input.value = it
    }
}
