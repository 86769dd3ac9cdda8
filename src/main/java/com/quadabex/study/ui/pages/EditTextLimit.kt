/*
 * Change handler for the edit field that stores at most 4000 characters.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class EditTextLimit(
    private val editText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Longer input is cut, not rejected: a 4005-character paste keeps its first 4000
        // characters.
        editText.value = value.take(4000)
    }
}
