/*
 * Supplies a button-content lambda, typed with a RowScope receiver, that draws a short Chinese
 * label at the auxiliary size from TextSizes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadabex.study.ui.theme.TextSizes

internal object SettingsPagesLambda35 {
    val fetchListText: @Composable RowScope.() -> Unit = {
        Text(text = "获取列表", fontSize = TextSizes.aux)
    }
}
