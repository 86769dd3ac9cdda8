/*
 * Renders a heading whose second argument is the recommendation count plus a fixed suffix, so four
 * recommendations give "4项".
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quadabex.study.analysis.AnalysisOverview

internal class RecommendationHeadingItem(private val overview: AnalysisOverview) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        AnalysisHeading("补强清单", "${overview.recommendations.size}项")
    }
}
