/*
 * Callback that writes each new string into the shared modelId state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class ModelIdChanged(
    private val modelId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { modelId.value = it }
}
