/*
 * Renders the answer part of a question page inside a column, and picks one of two layouts by
 * whether preferredDelegate holds an AnswerRow. With no row it shows a token estimate, a generate
 * button and, when AI is not configured, a link to provider setup. With a row it shows the final
 * answer, a version line and a button that opens the full answer.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

@Composable
internal fun ColumnScope.P08AnswerContent(
    question: Question,
    preferredDelegate: MutableState<AnswerRow?>,
    nav: NavHostController,
    questionId: String,
    hasSolveAiDelegate: MutableState<Boolean>,
    answerCountDelegate: MutableIntState,
) {
    // Reading .value subscribes this composable, so a row set elsewhere replaces the empty state
    // with the answer layout on the next recomposition.
    val row = preferredDelegate.value
    if (row == null) {
        // No answer yet: offer AI generation, and point to provider setup when AI is not configured
        Text(
            "还没生成答案",
            fontSize = TextSizes.body,
            fontWeight = FontWeight.SemiBold,
        )
        // The hint is the lead text, then the number that estimateTokens returns for the stem,
        // then the unit; an estimate of 120 ends it with "~120 token".
        val tokenHint = buildString {
            append("AI 会给出分步骤解析与最终答案，大约消耗 ~")
            append(estimateTokens(question.stem))
            append(" token")
        }
        Hint(tokenHint)
        PrimaryButton("AI 生成答案", onClick = P08AnswerGenerateClick(nav, questionId))
        // The generate button is shown whether or not AI is configured; without it, only the extra
        // hint and the setup link are added.
        if (!hasSolveAiDelegate.value) {
            Hint("还没接入 AI，点开后会提示你先去配置")
            TextLink(
                "去配置 →",
                onClick = P08ProvidersClick(nav)
            )
        }
    } else {
        Text(
            "最终答案",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = TextSizes.note,
        )
        val finalAnswer = row.finalAnswer
        // isBlank also matches whitespace-only answers, so those are replaced by the prompt to
        // follow up with 问 AI rather than shown as an empty line.
        val answerText = if (finalAnswer.isBlank()) {
            "AI 未给出明确答案，可以点「问 AI」继续追问"
        } else {
            finalAnswer
        }
        val answerModifier = Modifier.padding(vertical = Dimens.s1)
        StemText(
            answerText,
            style = TextStyle(
                fontSize = TextSizes.section,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 28.sp,
            ),
            modifier = answerModifier,
        )
        val versionText = "v${row.version}"
        // Only the exact string "user" gets the hand-written label; any other source value is
        // labelled AI-generated.
        val sourceText = if (row.source == "user") {
            "我手写的解析"
        } else {
            "AI 生成"
        }
        val answerCount = answerCountDelegate.intValue
        // For version 3, source "user" and 5 stored answers this reads "v3 · 我手写的解析 · 共 5 版".
        Hint("$versionText · $sourceText · 共 $answerCount 版")
        SecondaryButton("展开查看", onClick = P08ViewAnswerClick(nav, questionId))
    }
}
