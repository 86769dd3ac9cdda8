/*
 * Renders the binding readiness summary inside a ColumnScope. With nothing unbound it shows a
 * ready count and a hint. Otherwise it shows an error-coloured count, a hint whose wording depends
 * on onlyUnbound, and the unbound labels joined with 、. All inputs come from the caller;
 * onlyUnbound is only read here.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

internal class P23UnboundSummary(private val unbound: List<com.quadabex.study.ai.Capability>, private val ready: Int, private val caps: kotlin.enums.EnumEntries<com.quadabex.study.ai.Capability>, private val onlyUnbound: MutableState<Boolean>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // ready and caps.size come from the caller, e.g. 7/7; this text does not derive the count
        // from unbound.
        Text(
            if (unbound.isEmpty()) "$ready/${caps.size} 就绪" else "有 ${unbound.size} 个能力未绑定",
            color = if (unbound.isEmpty()) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
            fontSize = TextSizes.section, fontWeight = FontWeight.SemiBold,
        )
        if (unbound.isEmpty()) {
            Hint("全部能力都已绑定模型，识别、解题、分析、出题、答疑、判分、学习伙伴都能用。")
        } else {
            // The wording names the view opposite the current onlyUnbound value, so true yields
            // the show-all phrase.
            Hint("相关功能会提示「没有可用模型」而不是静默失败。点这里" +
                (if (onlyUnbound.value) "显示全部 7 项" else "只看未绑定的 ${unbound.size} 项") + "。")
            Text(
                unbound.joinToString("、") { it.label },
                color = MaterialTheme.colorScheme.error,
                fontSize = TextSizes.aux,
            )
        }
    }
}
