/*
 * Shows the outcome of a judged practice question: a correct or wrong headline, the correct answer
 * when it was not correct, key points, and a note on how the miss was recorded. It only reads
 * correct, and a null value is displayed the same as false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.ui.theme.danger
import com.quadabex.study.ui.theme.success

internal class P15ResultPanel(
    private val view: PracticeView,
    private val correct: MutableState<Boolean?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = if (correct.value == true) "✔ 正确" else "✘ 错误",
            color = if (correct.value == true) success else danger,
            fontSize = TextSizes.section,
            fontWeight = FontWeight.Bold,
        )
        if (correct.value != true) StemText("正确答案：" + displayAnswer(view))
        // Falls back to a prompt built from the first kp entry. For example, a blank solution with
        // kp ["X"] shows a prompt about X, and a blank solution with an empty kp shows nothing.
        val expl = view.solution.ifBlank {
            view.kp.firstOrNull()?.let { "再看看「$it」的定义和解题步骤" } ?: ""
        }
        if (expl.isNotBlank()) StemText("要点：$expl")
        if (correct.value != true) {
            // isGenerated chooses between the wrong-answer-book message and the review-card reset
            // message.
            Hint(if (view.isGenerated) "已加入错题本，并标记「来自练习」" else "已记一次错误，复习卡已重置")
        }
    }

}
