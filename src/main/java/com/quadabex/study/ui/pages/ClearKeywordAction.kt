/*
 * A callback that sets the keyword state to an empty string.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal data class ClearKeywordAction(
    private val keyword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        keyword.value = ""
    }
}
