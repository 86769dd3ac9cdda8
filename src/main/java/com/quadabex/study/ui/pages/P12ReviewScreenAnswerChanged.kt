/*
 * Text-field change callback that stores the typed answer, keeping only its first 2,000
 * characters.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P12ReviewScreenAnswerChanged(var answerText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        answerText.value = it.take(2_000)
    }

}
