/*
 * Sets the draft's hidden to null through copy, leaving the other fields unchanged.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 清除 hidden（只清草稿，应用后生效）。 */
internal class ClearHiddenAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(hidden = null) }
}
