/*
 * Input-change callback that writes the composer's new text into shared state as-is, with no
 * trimming or length cap.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class SetInputLambda(
    private val input: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        input.value = text
    }
}
