/*
 * A zero-argument callback that sets the shared selected state to its captured signal, the same
 * way SelectFirstSignalAction does.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.analysis.AnalysisSignal

internal class SelectSignalAction(
    private val signal: AnalysisSignal,
    private val selected: MutableState<AnalysisSignal?>
) : () -> Unit {
    override operator fun invoke() {
        selected.value = signal
    }
}
