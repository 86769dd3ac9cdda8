/*
 * Renders the AI analysis block as one lazy-list item. On each call it reads the current report
 * and AI flag from shared states and wraps the navigation controller and the confirmation target
 * into action objects. It then hands all of these to AnalysisAiSection.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.analysis.AnalysisOverview
import com.quadabex.study.analysis.AnalysisReport
import com.quadabex.study.analysis.AnalysisSignal

private class AnalysisAiItem(
    private val data: AnalysisOverview,
    private val running: Boolean,
    private val task: AiTaskSnapshot?,
    private val reportState: MutableState<AnalysisReport?>,
    private val hasAiState: MutableState<Boolean>,
    private val nav: NavHostController,
    private val confirmationState: MutableState<AnalysisOverview?>,
    private val selectedState: MutableState<AnalysisSignal?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        val overview = data
        // Reading reportState and hasAiState through delegation makes this item recompose when
        // either value changes.
        val report by reportState
        val hasAi by hasAiState
        val navAction = AiNavAction(nav)
        // Unlike the remembered select handler, both action objects are built anew on every
        // composition.
        val confirmAction = ConfirmAction(data, confirmationState)
        // The selection handler is kept across recompositions.
        val selectHandler = remember { SelectSignal(selectedState) }
        AnalysisAiSection(overview, report, hasAi, running, task, navAction, confirmAction, selectHandler)
    }
}
