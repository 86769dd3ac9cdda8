/*
 * Composable body for a template card. It shows the template name, a one-line hint chosen by
 * category, and a hint naming the first preset model.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.ai.ProviderTemplate
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

/** 模板卡片展示内容 lambda */
class ProviderTemplateCardContent(private val t: ProviderTemplate) {
    @Composable
    operator fun invoke(cardBox: ColumnScope) {
        Text(t.name,
            fontSize = TextSizes.body,
            fontWeight = FontWeight.Medium)
        // Only local, aggregator and overseas have their own text; every other category, including
        // unknown ones, falls back to the official direct-connection text.
        val s = when (t.category) {
            "local" -> "本机运行 · 不花钱但要自己搭"
            "aggregator" -> "聚合平台 · 一个 Key 用多家模型"
            "overseas" -> "海外服务 · 可能需要外网"
            else -> "官方直连"
        }
        Hint(s)
        val info = t.models.firstOrNull()
        // An empty model list shows the manual-entry label instead of a model name.
        val name: String = info?.name ?: "手动填写"
        Hint("预填模型 $name")
    }
}
