/*
 * Renders the signal at a lazy-list index as a row, and a click stores that signal in
 * selectedState, replacing any earlier selection.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.analysis.AnalysisSignal

class ItemContentC(private val items: List<AnalysisSignal>, private val selectedState: MutableState<AnalysisSignal?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val signal = items[index]
        AnalysisSignalRow(signal) { selectedState.value = signal }
    }
}
