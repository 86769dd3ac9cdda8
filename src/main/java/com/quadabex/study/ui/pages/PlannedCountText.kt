/*
 * Shows the planned review count as a semibold, section-size line within a Column.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ui.theme.TextSizes

/** 显示今日计划复习的题数。 */
@Composable
internal fun ColumnScope.PlannedCountText(plannedCountState: MutableIntState) {
    // Reading intValue inside this composable subscribes it to the count state, so it recomposes
    // whenever the count changes.
    Text(
        "今日预计复习 ${plannedCountState.intValue} 道题",
        fontSize = TextSizes.section,
        fontWeight = FontWeight.SemiBold,
    )
}
