/*
 * Sets the draft's flagged to true; UnsetFlaggedAction writes false and ClearFlaggedAction writes
 * null, which gives three states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 设为仅看标记（只改草稿，不立即查）。 */
internal class SetFlaggedAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(flagged = true) }
}
