/*
 * Renders one AnswerRow as a card body: its final answer in large semi-bold text, then a hint line
 * giving its version number and who wrote it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quadabex.study.data.AnswerRow
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.TextSizes

internal class AnswerCardBody(private val answer: AnswerRow) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val finalAnswer = answer.finalAnswer
        // A blank answer (empty or whitespace only) is replaced by a fixed prompt, so the headline
        // is never empty.
        val s = if (finalAnswer.isBlank()) "AI 未给出明确答案，可以点「问 AI」继续追问" else finalAnswer
        val pageTitle = TextSizes.pageTitle
        val sp = 30.sp
        val semiBold = FontWeight.SemiBold
        StemText(s, style = TextStyle(fontSize = pageTitle, fontWeight = semiBold, lineHeight = sp))
        // Only a source equal to "user" gets the hand-written label; anything else counts as
        // AI-generated. For example, version 3 from "user" reads "v3 · " plus that label.
        Hint("v" + answer.version + " · " + if (answer.source == "user") "我手写的解析" else "AI 生成")
    }
}
