/*
 * Shows the in-progress solving panel: a heading and, once text has arrived, a monospaced preview
 * of the streamed output. Reading the stream state here makes the preview recompose as new text is
 * written.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

internal class StreamingPreviewContent(
  private val streamText: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    Text("正在解题…", fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
    // While the stream is empty or only whitespace, just the heading is shown.
    if (streamText.value.isNotBlank()) {
      // Only the first 1500 characters are shown. A 4000-character stream displays characters 1 to
      // 1500, and anything after that stays hidden.
      Text(streamText.value.take(1500),
        fontSize = TextSizes.note, fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(top = Dimens.s1))
    }
  }
}
