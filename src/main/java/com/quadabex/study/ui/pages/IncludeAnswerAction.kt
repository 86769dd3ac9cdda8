/*
 * Callback object that writes the chosen include-answer flag into shared Compose state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class IncludeAnswerAction(private val includeAnswer: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(include: Boolean) {
        includeAnswer.value = include
    }
}
