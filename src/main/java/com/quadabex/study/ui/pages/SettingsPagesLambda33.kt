/*
 * Supplies a no-argument composable, suited to a text field label slot, that draws one
 * auxiliary-size Chinese label.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.theme.TextSizes

internal object SettingsPagesLambda33 {
    val modelIdLabel: @Composable () -> Unit =
        @Composable { Text(text = "模型 ID（可手填）", fontSize = TextSizes.aux) }
}
