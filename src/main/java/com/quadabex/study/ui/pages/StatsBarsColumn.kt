/*
 * Lays out the daily stats card from a shared list of DailyStatRow. With fewer than three rows it
 * shows only a hint. Otherwise it draws three labelled MiniBars series, one each for the added,
 * reviewed and correct fields of every row, separated by SpacerS(8), and ends with a hint giving
 * the row count and the first and last dates. Because stats.value is read during composition,
 * replacing the list recomposes the card.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.quadabex.study.data.DailyStatRow
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.SpacerS
import com.quadabex.study.ui.theme.TextSizes

/**
 * 每日统计卡片内容：新增错题 / 复习次数 / 答对次数三组迷你柱状图，
 *   不足 3 天数据时只显示提示。
 */
internal class StatsBarsColumn(
    private val stats: MutableState<List<DailyStatRow>>,
) {
    @Composable
    fun ColumnScope.Content() {
            // The size < 3 guard also keeps first() and last() below from running on an empty
            // list; with two rows, only the hint is shown.
            if (stats.value.size < 3) {
                Hint("再攒几天数据")
            } else {
                Text(
                    "新增错题",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.note,
                )
                MiniBars(
                    stats.value.map { it.added },
                    MaterialTheme.colorScheme.primary,
                )
                SpacerS(8)
                Text(
                    "复习次数",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.note,
                )
                MiniBars(
                    stats.value.map { it.reviewed },
                    Color(0xFF64B5F6),
                )
                SpacerS(8)
                Text(
                    "答对次数",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = TextSizes.note,
                )
                MiniBars(
                    stats.value.map { it.correct },
                    Color(0xFF81C784),
                )
                // The range uses list order rather than sorting, so 5 rows give a count of 5 with
                // the dates of rows 0 and 4.
                Hint(
                    "共 ${stats.value.size} 天有记录（${
                            stats.value.first().date
                        } ~ ${stats.value.last().date}）"
                )
            }
        }
}
