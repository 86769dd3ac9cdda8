/*
 * Places a semibold, section-size title with a Hint below it inside the caller's Column.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

/**
 * "继续上次复习"卡片内容; 提示文案随 [precise] 切换。
 */
@Composable
internal fun ColumnScope.PlanHintCard(precise: Boolean) {
    Text("继续上次复习", fontSize = TextSizes.section, fontWeight = FontWeight.SemiBold)
    // Only the hint text changes with precise; the title and its style stay the same.
    Hint(if (precise) "接着上次的进度，今天量力而行" else "已为你整理好今天的安排")
}
