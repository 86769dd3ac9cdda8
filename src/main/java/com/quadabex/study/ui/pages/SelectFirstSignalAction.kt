/*
 * A click callback that writes the signal given at construction into the shared selected state,
 * replacing any earlier selection.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.analysis.AnalysisSignal

internal class SelectFirstSignalAction(
    private val first: AnalysisSignal,
    private val selected: MutableState<AnalysisSignal?>
) : () -> Unit {
    override operator fun invoke() {
        selected.value = first
    }
}
