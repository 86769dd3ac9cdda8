/*
 * A callback that replaces the filter with a default QFilter, so anything reading that state
 * recomposes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

private class ResetFilterAction(private val filter: MutableState<QFilter>) : () -> Unit {
    override fun invoke() {
        filter.value = QFilter()
    }
}
