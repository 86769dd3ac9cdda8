/*
 * Renders the question header for the answer view: a small caption, the question stem, and a hint
 * line about available answers. The hint depends on two inputs: whether an answer row is currently
 * displayed, and how many rows the shared answers state holds. Reading that state during
 * composition means the hint recomposes whenever the list is replaced.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.TextSizes

internal class AnswerHeaderContent(
  private val question: Question,
  private val displayed: AnswerRow?,
  private val answers: MutableState<List<AnswerRow>>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    Text("题目", fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Uses the stem, and falls back to stemPlain only when the stem is empty or whitespace. Either
    // way the text is capped at four lines.
    StemText(question.stem.ifBlank { question.stemPlain }, maxLines = 4, style = TextStyle(fontSize = TextSizes.body, lineHeight = 22.sp), modifier = Modifier.padding(top = 2.dp))
    // A null displayed row shows the no-analysis hint, whatever the list holds. Otherwise the list
    // size is shown, so three rows read "本题共 3 个版本".
    Hint(if (displayed==null) "本题还没有解析" else "本题共 ${answers.value.size} 个版本")
  }
}
