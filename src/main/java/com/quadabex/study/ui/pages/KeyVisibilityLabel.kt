/*
 * Composable label whose text follows the shared showKey flag, read during composition.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.ui.theme.TextSizes

// 密钥显示/隐藏切换按钮的文案
internal class KeyVisibilityLabel(
    private val showKey: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading showKey.value here makes this label recompose when the flag changes: true shows
        // "隐藏" (hide) and false shows "显示" (show).
        Text(if (showKey.value) "隐藏" else "显示", fontSize = TextSizes.aux)
    }
}
