/*
 * Sets the draft's flagged to null, the third state beside true and false; other fields keep their
 * values.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 清除「仅看标记」（只改草稿，不立即查）。 */
internal class ClearFlaggedAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(flagged = null) }
}
