/*
 * Supplies a no-argument composable that draws a sample JSON object at the auxiliary text size.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.theme.TextSizes

internal object SettingsPagesLambda39 {
    val thinkingJsonPlaceholder: @Composable () -> Unit = @Composable {
        Text(
            text = """{
  "thinking": { "type": "disabled" }
}""",
            fontSize = TextSizes.aux,
        )
    }
}
