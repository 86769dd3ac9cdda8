/*
 * Supplies a button-content lambda that draws a one-character Chinese label at the TextSizes.note
 * size.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.theme.TextSizes

internal object SettingsPagesLambda38 {
    val deleteText: @Composable RowScope.() -> Unit = {
        Text(
            text = "删",
            color = MaterialTheme.colorScheme.error,
            fontSize = TextSizes.note,
        )
    }
}
