/*
 * Renders the mistake breakdown by cause from a shared list of name/count pairs into the caller's
 * column. It shows a hint when the list is empty or holds only the unlabeled bucket. Otherwise it
 * draws one HBar per pair, all scaled against the largest count, and each bar navigates to the
 * "book" route on click.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.Hint

/**
 * 按错因统计的错题分布，每个错因一条横条，点击跳转到错题本。
 */
internal class CauseDistColumn(
    private val causeDist: MutableState<List<Pair<String, Int>>>,
    private val nav: NavHostController,
) {
    @Composable
    fun ColumnScope.Content() {
            // This empty check has to come first, because maxOf below throws on an empty list.
            if (causeDist.value.isEmpty()) {
                Hint("还没有错题")
            } else if (causeDist.value.size == 1 && causeDist.value[0].first == "未标注") {
                // 所有错题都没有标注错因时，提示用户去标注
                Hint("给错题加个错因，分析更准")
            } else {
                // 横条长度以最大数量为基准
                val max = causeDist.value.maxOf { it.second }
                causeDist.value.forEach { (name, count) ->
                    HBar(
                        name,
                        count,
                        max,
                        Color(0xFFFFB74D),
                    ) { nav.navigate("book") }
                }
            }
        }
}
