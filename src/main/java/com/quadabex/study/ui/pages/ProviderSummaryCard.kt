/*
 * Renders a provider status block inside a column. With no providers it shows an empty-state
 * heading and hint. Otherwise it shows the primary vendor, a line with readiness and token usage,
 * and a link to bindings while some capabilities lack a binding. The provider list and usage
 * counters are state read during composition, so a change to them recomposes this block.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes

class ProviderSummaryCard(
    private val primary: ProviderConfig?,
    private val readyCount: Int,
    private val providers: MutableState<List<ProviderConfig>>,
    private val monthTokens: MutableIntState,
    private val unknownUsage: MutableIntState,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // Only the provider list picks the branch, so primary and readyCount are ignored while the
        // list is empty.
        if (providers.value.isEmpty()) {
            Text(
                "还没有任何供应商",
                fontSize = TextSizes.section,
                fontWeight = FontWeight.SemiBold
            )
            Hint("识别、解题、出题、答疑都要先接一个 AI。用自己的 Key，按量付费，Key 只存本机。")
        } else {
            Text(
                "主：" + (primary?.let { providerVendor(it) } ?: "未设置"),
                fontSize = TextSizes.section,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(Dimens.s1))
            // With readyCount 3, 5 capabilities, 1200 tokens and unknownUsage 0, this reads "3/5
            // 能力已就绪 · 近 30 天已知 1200 token". The unknown-usage suffix is added only when that count
            // is above zero.
            Text(
                "$readyCount/${Capability.entries.size} 能力已就绪 · " + "近 30 天已知 ${monthTokens.intValue} token" +
                        if (unknownUsage.intValue > 0) " · ${unknownUsage.intValue} 次用量未知" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = TextSizes.aux
            )
            // The link disappears once readyCount reaches the number of capabilities.
            if (readyCount < Capability.entries.size) {
                TextLink(
                    "去绑定能力 →",
                    onClick = OpenBindings(nav)
                )
            }
        }
    }
}
