/*
 * Composable that shows a caption and then the current stem text, reading the shared stem state.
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

import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.theme.TextSizes

internal class StemPreview(private val stem: MutableState<String>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("题干预览", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note)
        // Reading stem.value subscribes this composable, so it redraws on every stem edit.
        // StemText renders the stem with a fixed 24 sp line height and a 2 dp gap below the
        // caption.
        StemText(stem.value, style = TextStyle(fontSize = TextSizes.body, lineHeight = 24.sp), modifier = Modifier.padding(top = 2.dp))
    }
}
