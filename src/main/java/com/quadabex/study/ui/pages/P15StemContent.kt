/*
 * Renders one practice question: it builds the question data from the PracticeView and draws it
 * through QuestionContent with custom option rows. The rows and the click handler share
 * selectedKey, submitted, correct and busy with the caller, so the choice locks after submission
 * or while busy, and the chosen row turns to a result tint once submitted.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.QuestionContent
import com.quadabex.study.ui.components.QuestionContentData
import com.quadabex.study.ui.components.QuestionOption
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.ui.theme.danger
import com.quadabex.study.ui.theme.success

/**
 * As a composable function object taking a ColumnScope, it can be passed wherever such content is
 * expected; of the state holders, only selectedKey is written here.
 */
internal class P15StemContent(
    private val view: PracticeView,
    private val selectedKey: MutableState<String>,
    private val submitted: MutableState<Boolean>,
    private val correct: MutableState<Boolean?>,
    private val busy: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) = with(columnScope) {
        // Options are kept only when view.type is exactly "choice"; any other type gets an empty
        // list, so no option rows appear, and a blank stem becomes a bracketed placeholder.
        val data = QuestionContentData(
            stem = view.stem.ifBlank { "[无题干]" },
            options = if (view.type == "choice") view.options.map { (key, text) ->
                QuestionOption(key, text)
            } else emptyList(),
            figures = view.figures,
            diagramsJson = view.diagrams,
        )
        QuestionContent(
            data = data,
            stemStyle = TextStyle(fontSize = TextSizes.section, lineHeight = 26.sp),
            optionStyle = TextStyle(fontSize = TextSizes.body, lineHeight = 22.sp),
            optionRow = { option, renderContent ->
                val selected = selectedKey.value.equals(option.key, ignoreCase = true)
                val fg =
                    when {
                        // Branch order matters: result tints reach only the selected row after
                        // submission, so submitted with correct still null falls through to the
                        // plain selection tint.
                        submitted.value && correct.value == true && selected -> success.copy(alpha = 0.16f)
                        submitted.value && correct.value == false && selected -> danger.copy(alpha = 0.16f)
                        selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                Row(
                    modifier = Modifier
                        .fillMaxWidth().padding(vertical = Dimens.s1)
                        .clip(Shapes.button).background(fg)
                        .clickable(enabled = !submitted.value && !busy.value) { selectedKey.value = option.key }
                        .padding(horizontal = Dimens.s3, vertical = Dimens.s2),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${option.key}. ", fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
                    // Weight 1 gives the option content the width left after the key label.
                    renderContent(Modifier.weight(1f))
                }
            },
            onOptionClick = remember {
                { option: QuestionOption ->
                    if (!submitted.value && !busy.value) {
                        // The remembered lambda still sees current values because it reads the
                        // state holders when called, and it applies the same lock as the row's
                        // clickable.
                        selectedKey.value = option.key
                    }
                }
            },
        )

        // The hint shows only when view.kp has entries, joined into one line.
        if (view.kp.isNotEmpty()) Hint("知识点：${view.kp.joinToString("、")}")
    }
}
