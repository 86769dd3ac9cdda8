/*
 * Renders the body of the quality tips card inside a column. A header row shows the tip count on
 * the left and a toggle link on the right. Only while showTips is true does it add one bullet line
 * per tip, plus a notice line when enhancement is unavailable. Both flags are shared Compose
 * state, so changing them recomposes this content.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Img

// P05 校正页「质量提示」卡片内容：标题行带展开/收起链接，展开时列出各条提示
@Composable
fun ColumnScope.P05RectifyTipsContent(
    tips: List<Img.QualityTip>,
    showTips: MutableState<Boolean>,
    enhanceOk: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no tips the header shows a plain label without a count; with three tips it shows 3
        // in parentheses.
        Text(
            if (tips.isEmpty()) "提示" else "质量提示（${tips.size}）",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.aux
        )
        // The lambda is remembered per showTips instance, so TextLink keeps the same onClick
        // across recompositions. It flips the current value, so taps alternate between expand and
        // collapse.
        val toggleTips = remember(showTips) { { showTips.value = !showTips.value } }
        TextLink(if (showTips.value) "收起" else "展开", onClick = toggleTips)
    }
    // When collapsed, both the tip lines and the enhancement notice are hidden, leaving only the
    // header row.
    if (showTips.value) {
        // Tips are shown in list order, each passed through uiWording before display.
        tips.forEach { t ->
            Text(
                "· ${uiWording(t.text)}",
                fontSize = TextSizes.note, modifier = Modifier.padding(top = 2.dp)
            )
        }
        // This notice depends only on enhanceOk, so it can appear even when tips is empty and the
        // header shows no count.
        if (!enhanceOk.value) Text(
            "· 增强不可用（已保留校正图）",
            fontSize = TextSizes.note, modifier = Modifier.padding(top = 2.dp)
        )
    }
}
