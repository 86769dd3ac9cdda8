/*
 * Shows a question's tagged causes as a pill row, or a hint when the list is empty.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.Hint

// “错因”正文：标注过错因就按 pill 行展示；没标注只给一句提示。
@Composable
private fun ColumnScope.CauseCardContent(q: Question) {
    if (q.causeNames.isEmpty()) Hint("还没有标注错因") else PillRow(q.causeNames)
}
