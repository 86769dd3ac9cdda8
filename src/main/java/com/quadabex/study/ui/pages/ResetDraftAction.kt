/*
 * Despite the reset wording, only subjectId goes back to null; other fields such as text and count
 * stay as drafted.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 重置面板草稿：清科目（保留其它草稿项）。 */
internal class ResetDraftAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(subjectId = null) }
}
