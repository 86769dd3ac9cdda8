/*
 * Renders the export summary inside a column: a bold line with the question count, a hint with
 * per-subject counts, a hint shown only when nothing is queued, and a link to the "book" route to
 * change the selection.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController

import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.TextSizes

@Composable
internal fun ColumnScope.ExportSummary(questions: MutableState<List<Question>>, nav: NavHostController) {
    Text("将导出 ${questions.value.size} 道题", fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
    // Blank subject names share one fallback bucket, and groups are sorted largest count first.
    val groups = questions.value.groupBy { it.subjectName.ifBlank { "未分学科" } }
        .mapValues { it.value.size }.entries.sortedByDescending { it.value }
    if (groups.isNotEmpty()) Hint(groups.joinToString(" / ") { "${it.key} ${it.value}" })
    if (questions.value.isEmpty()) {
        Hint("当前没有可导出的错题，先去错题本录几道")
    }
    TextLink("修改范围 →") { nav.navigate("book") }
}
