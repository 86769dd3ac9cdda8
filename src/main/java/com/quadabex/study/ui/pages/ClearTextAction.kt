/*
 * Sets the draft's text to null rather than to an empty string; copy keeps the other fields.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 清空关键词。 */
internal class ClearTextAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(text = null) }
}
