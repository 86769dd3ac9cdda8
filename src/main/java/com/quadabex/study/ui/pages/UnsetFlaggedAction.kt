/*
 * Sets the draft's flagged to false, meaning unflagged items only, which differs from the null
 * that ClearFlaggedAction writes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 设为仅未标记（只改草稿，不立即查）。 */
internal class UnsetFlaggedAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(flagged = false) }
}
