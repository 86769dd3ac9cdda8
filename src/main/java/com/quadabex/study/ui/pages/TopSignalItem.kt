/*
 * Renders the top entry of the analysis list, reading the overview and the selected and dismissed
 * states. If there is a recommendation, it shows the first one as a priority item that becomes
 * selected when clicked. If there are none, it shows a note instead.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.analysis.AnalysisOverview
import com.quadabex.study.analysis.AnalysisSignal

internal class TopSignalItem(
    private val overview: AnalysisOverview,
    private val selected: MutableState<AnalysisSignal?>,
    private val dismissed: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // firstOrNull sends an empty recommendations list to the note branch instead of throwing.
        val first = overview.recommendations.firstOrNull()
        if (first != null) {
            AnalysisPriority(
                signal = first,
                onClick = SelectFirstSignalAction(first = first, selected = selected)
            )
        } else {
            AnalysisNote(
                Icons.Default.CheckCircleOutline,
                "当前没有优先补强项",
                if (dismissed.value.isNotEmpty()) "部分问题已暂不关注。" else "继续复习，验证已学知识能否稳定运用。"
            )
        }
    }
}
