/*
 * Renders one clickable question row for a lazy list addressed by position: the row looks up its
 * question in items, shows a stem clipped to four lines, then a wrong-count and mastery summary,
 * then a divider.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.Dimens

/**
 * index must lie within items, because items[index] throws otherwise; a click hands that question
 * to onQuestion.
 */
internal fun questionItemRow(
    items: List<Question>,
    onQuestion: (Question) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val question: Question = items[index]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = questionClickAction(onQuestion, question),
            )
            .padding(
                vertical = Dimens.s2,
            ),
        verticalArrangement = Arrangement.spacedBy(Dimens.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // 题干为空时退回纯文本题干，仍为空则视为图片题
        StemText(
            text = question.stem.ifBlank(question::stemPlain)
                .ifBlank { "图片题" },
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 4,
            selectable = false,
        )
        // Mastery of 3 or more picks the 已有掌握记录 note; for example wrongCount 2 with mastery 1
        // gives 累计错2次 · 仍需作答验证.
        Text(
            text = "累计错${question.wrongCount}次 · " +
                    if (question.mastery >= 3) "已有掌握记录" else "仍需作答验证",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The divider sits inside the clickable column, so it is drawn under every row, the last
        // one included.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
