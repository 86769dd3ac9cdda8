/*
 * Shows the hint under the key field: the stored key passed through keys.mask, noting that a blank
 * field keeps it, or a paste prompt when storedKey is blank.
 */
package com.quadabex.study.ui.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.ui.theme.TextSizes

internal class P22ProviderEditStoredKeyHint(
    private val storedKey: MutableState<String>,
    private val keys: com.quadabex.study.util.KeyStore,
) {
    @Composable
    operator fun invoke() {
        Text(if (!storedKey.value.isBlank()) "已保存：${keys.mask(storedKey.value)}（留空表示不修改）" else "粘贴你的 API Key", fontSize = TextSizes.aux)
    }
}
