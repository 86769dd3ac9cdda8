/*
 * Copies each switch change into the shared flag for including answers.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class IncludeAnswerToggle(
    private val includeAnswer: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { includeAnswer.value = value }
}
