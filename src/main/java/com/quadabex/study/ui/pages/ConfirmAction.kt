/*
 * A zero-argument callback that writes its captured overview into a shared nullable state, so
 * composables reading that state recompose.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.analysis.AnalysisOverview

internal class ConfirmAction(
    private val overview: AnalysisOverview,
    private val confirmation: MutableState<AnalysisOverview?>
) : () -> Unit {
    override operator fun invoke() {
        confirmation.value = overview
    }
}
