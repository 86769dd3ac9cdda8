/*
 * Sets the draft's count to null; copy keeps every other field as it was.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 清除次数筛选。 */
internal class ClearCountAction(private val draft: MutableState<QFilter>) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(count = null) }
}
