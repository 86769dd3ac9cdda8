/*
 * Passes the filter draft to onApply on each invoke, reading draft.value at call time so the
 * latest edits are the ones applied.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 应用筛选：把草稿写回外部 filter。 */
internal class ApplyFilterAction(
    private val onApply: (QFilter) -> Unit,
    private val draft: MutableState<QFilter>,
) : () -> Unit {
    override fun invoke() { onApply(draft.value) }
}
