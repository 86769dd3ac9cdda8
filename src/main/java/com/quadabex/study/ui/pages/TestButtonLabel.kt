/*
 * Composable label for one provider's test button. It shows "测试中…" while testingId equals this
 * provider's id and "测试" otherwise, so only the provider under test shows the busy text.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.ui.theme.TextSizes

class TestButtonLabel(
    private val p: ProviderConfig,
    private val testingId: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            if (testingId.value == p.id) "测试中…" else "测试",
            fontSize = TextSizes.aux
        )
    }
}
