/*
 * Supplies a reusable button-content lambda that draws one fixed Chinese label in the default text
 * style.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsPagesLambda41 {
    val cancelText: @Composable RowScope.() -> Unit = { Text("取消") }
}
