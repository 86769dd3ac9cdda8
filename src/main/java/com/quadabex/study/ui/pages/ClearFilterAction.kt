/*
 * Applies a fresh QFilter() straight through onApply without touching any draft state.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.QFilter

/** 清空筛选：以空筛选应用。 */
internal class ClearFilterAction(private val onApply: (QFilter) -> Unit) : () -> Unit {
    override fun invoke() { onApply(QFilter()) }
}
