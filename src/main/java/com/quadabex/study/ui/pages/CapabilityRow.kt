/*
 * Draws one capability entry in the settings list. The header row shows the label and a bound or
 * unbound marker, a hint line shows the current binding, and an optional error line warns that no
 * vision model is available. All inputs are fixed at construction, so a change in binding state
 * needs a new instance.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.ai.Capability
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

/** One capability row: label, binding state, current binding and a missing-vision warning. */
private class CapabilityRow(
    private val modelId: String?,
    private val current: String?,
    private val missingVision: Boolean,
    private val cap: Capability,
) {
    /**
     * Declared as a ColumnScope extension, so the row, hint and warning stack vertically inside
     * the caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(cap.label, fontSize = TextSizes.body, fontWeight = FontWeight.Medium)
            // The weighted spacer takes the leftover width, which pushes the status text to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // A null or blank model id counts as unbound, so both null and an empty string show
            // the red marker.
            val bound = modelId?.isNotBlank() == true
            // 已绑定显示"更换"；未绑定用红色显示"未绑定"
            Text(
                if (bound) "更换" else "未绑定",
                color = if (bound) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                fontSize = TextSizes.aux,
            )
        }
        // This uses the same test as bound, which keeps the header marker and the hint line in
        // agreement.
        if (!modelId.isNullOrBlank()) {
            // A null current with a set model id falls back to fixed text in place of the provider
            // name. For example, current = null and modelId = "m1" shows that fallback text
            // followed by " / m1".
            Hint("当前：${current ?: "供应商已删除"} / $modelId")
        } else {
            Hint("当前：未绑定")
        }
        // The vision warning depends only on missingVision, so it can appear whether or not the
        // capability is bound.
        if (missingVision) {
            Text(
                "没有可用视觉模型，请先添加",
                color = MaterialTheme.colorScheme.error,
                fontSize = TextSizes.note,
            )
        }
    }
}
