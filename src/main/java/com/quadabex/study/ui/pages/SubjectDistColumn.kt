/*
 * Renders the mistake breakdown by subject from a shared list of name/count pairs. It shows a hint
 * when the list is empty. Otherwise it draws one HBar per pair in list order, using the largest
 * count as the shared scale and the theme primary color, and each bar opens the "book" route on
 * click.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.ui.components.Hint

/**
 * 按科目统计的错题分布，每个科目一条横条，点击跳转到错题本。
 */
internal class SubjectDistColumn(
    private val subjectDist: MutableState<List<Pair<String, Int>>>,
    private val nav: NavHostController,
) {
    @Composable
    fun ColumnScope.Content() {
        // This check must precede maxOf, which throws on an empty list.
        if (subjectDist.value.isEmpty()) {
            Hint("还没有错题")
        } else {
            // 横条长度以最大数量为基准
            val max = subjectDist.value.maxOf { it.second }
            subjectDist.value.forEach { (name, count) ->
                HBar(
                    name,
                    count,
                    max,
                    MaterialTheme.colorScheme.primary,
                ) { nav.navigate("book") }
            }
        }
    }
}
