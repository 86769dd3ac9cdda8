/*
 * Takes the signal when it is called instead of at construction, so one instance can select any
 * signal in the shared state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.analysis.AnalysisSignal

internal class SelectSignalCallback(private val selected: MutableState<AnalysisSignal?>) : (AnalysisSignal) -> Unit {
    override operator fun invoke(signal: AnalysisSignal) {
        selected.value = signal
    }
}
