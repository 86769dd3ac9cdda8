/*
 * Sets the accessibility state description to one of two fixed labels, picked from the slot that
 * is currently visible.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription

import com.quadabex.study.learning.ContentSlot

internal class StateDescriptionSemantics(
    private val backVisible: State<Boolean>,
    private val incoming: MutableState<ContentSlot>,
    private val displayed: MutableState<ContentSlot>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // While the back face is visible, incoming holds the slot on screen, so incoming is
        // described instead of displayed.
        val shown = if (backVisible.value) incoming.value else displayed.value
        semantics.stateDescription = if (shown.answerShown) "答案" else "问题"
    }
}
