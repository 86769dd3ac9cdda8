/*
 * Composable shown once the answer has been revealed: a label, the stored answer text or a
 * fallback message when peekText holds null, and a hint that the peek was recorded.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.TextSizes

internal class P12ReviewScreenPeekContent(var peekText: MutableState<String?>) {
    @Composable
    fun ColumnScope.Content() {
        Text("答案", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.aux)
        val text: String? = peekText.value
        // A null peekText means the question has no answer yet, so the fallback points the user to
        // the detail page to generate or add one.
        StemText(text ?: "这题还没有答案，可以去详情里生成或手动补一个", style = TextStyle(fontSize = TextSizes.body, lineHeight = 26.sp))
        Hint("已记录“看过答案”，这题不计入独立答对")
    }

}
