/*
 * Sets the draft's hidden to true through copy; ClearHiddenAction undoes this by writing null, not
 * false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 设 hidden=true（只改草稿，应用后生效）。 */
internal class SetHiddenAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(hidden = true) }
}
