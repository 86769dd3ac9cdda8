/*
 * Callback that stores each edited string in the shared visionModelId state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

private class VisionModelIdChanged(
    private val visionModelId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { visionModelId.value = it }
}
