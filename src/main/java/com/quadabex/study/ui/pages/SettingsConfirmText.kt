package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 确认按钮的文字内容，使用错误色显示。 */
private fun settingsConfirmText(
    confirmText: String,
): @Composable RowScope.() -> Unit = {
    Text(
        text = confirmText,
        color = MaterialTheme.colorScheme.error,
    )
}
