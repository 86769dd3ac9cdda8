/*
 * Supplies a button-content lambda, typed with a RowScope receiver, that draws a short Chinese
 * label at the auxiliary size from TextSizes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.theme.TextSizes

internal object SettingsPagesLambda34 {
    val moreText: @Composable RowScope.() -> Unit = {
        Text(text = "更多", fontSize = TextSizes.aux)
    }
}
