/*
 * Composable column content that shows a fixed heading at the auxiliary text size with medium
 * weight, followed by the current notice as a Hint.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

internal class P12QueueNoteColumn(
    private val notice: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardBox: ColumnScope) {
        Text(
            text = "\u590d\u4e60\u961f\u5217\u8bf4\u660e",
            fontSize = TextSizes.aux,
            fontWeight = FontWeight.Medium
        )
        // The value is read once into a local so the null check below smart-casts it to String for
        // Hint.
        val s = notice.value
        // Throws IllegalStateException when notice is null, so this content may only be shown
        // while a notice is set.
        checkNotNull(s)
        Hint(s)
    }
}
