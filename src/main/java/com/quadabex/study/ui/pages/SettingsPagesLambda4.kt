/*
 * Supplies a no-argument composable, suited to a text field placeholder slot, that draws one
 * auxiliary-size Chinese hint.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.theme.TextSizes

internal object SettingsPagesLambda4 {
    val pasteConfigPlaceholder: @Composable () -> Unit =
        @Composable { Text("粘贴配置 JSON…", fontSize = TextSizes.aux) }
}
