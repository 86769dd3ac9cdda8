/*
 * Callback that stores each edited string in the shared textModelId state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class TextModelIdChanged(
    private val textModelId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { textModelId.value = it }
}
