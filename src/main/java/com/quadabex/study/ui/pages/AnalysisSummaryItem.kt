/*
 * Renders one small, muted text line that puts the scope's period before the number of questions
 * in the overview.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.analysis.AnalysisOverview
import com.quadabex.study.analysis.AnalysisScope

/** 统计范围内题目数量的说明行。 */
internal class AnalysisSummaryItem(
    private val scope: AnalysisScope,
    private val overview: AnalysisOverview
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The count is overview.questions.size, so an empty question list still renders the line,
        // showing 0.
        Text(
            "${scope.period}录入或复习过的 ${overview.questions.size} 道题 · 本机记录",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
