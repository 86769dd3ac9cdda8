/*
 * Function object that stores each received string into textAnswer, replacing its previous value.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P15TextAnswerEdit(private val textAnswer: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        textAnswer.value = value
    }
}
