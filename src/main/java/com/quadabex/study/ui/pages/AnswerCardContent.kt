/*
 * Shows a question's recorded answer, clipped to two lines until the link expands it; the caller
 * owns the open flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.TextSizes

// “我当时的答案”正文：长回答默认截 2 行，点“展开 / 收起”切换；为空则只显示一句提示。
@Composable
internal fun ColumnScope.AnswerCardContent(q: Question, myAnswerOpen: MutableState<Boolean>) {
    // Whitespace-only answers also count as blank, so they get only the hint and no link.
    if (q.myAnswer.isBlank()) {
        Hint("还没有记录我当时的答案")
    } else {
        Text(
            q.myAnswer,
            fontSize = TextSizes.body,
            maxLines = if (myAnswerOpen.value) Int.MAX_VALUE else 2,
        )
        // One flip of the flag changes both the line limit and this link's label.
        TextLink(if (myAnswerOpen.value) "收起" else "展开", onClick = remember { { myAnswerOpen.value = !myAnswerOpen.value } })
    }
}
