/*
 * Callback that writes every incoming string into the shared textAnswer state, overwriting it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P15TextAnswerInput(private val textAnswer: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        textAnswer.value = value
    }
}
