/*
 * A click handler that looks up the template with id "custom" and applies it through
 * applyTemplate, passing along the same editor state holders as ApplyTemplateAction.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 套用「custom」模板（找不到时不做任何事）
internal class UseCustomTemplateAction(
    private val templateId: MutableState<String>,
    private val protocol: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val models: MutableState<List<com.quadabex.study.ai.ModelInfo>>,
    private val modelId: MutableState<String>,
    private val visionModelId: MutableState<String>,
    private val textModelId: MutableState<String>,
    private val fetched: MutableState<List<com.quadabex.study.ai.ModelInfo>>,
    private val err: MutableState<String?>,
    private val notice: MutableState<String?>,
) : (() -> Unit) {
    override fun invoke() {
        // The lookup runs on every click, not at construction. If byId returns null, the handler
        // returns without touching any state, so no error or notice is set.
        com.quadabex.study.ai.ProviderTemplates.byId("custom")?.let { t ->
            applyTemplate(
                templateId = templateId,
                protocol = protocol,
                baseUrl = baseUrl,
                models = models,
                modelId = modelId,
                visionModelId = visionModelId,
                textModelId = textModelId,
                fetched = fetched,
                err = err,
                notice = notice,
                t = t,
            )
        }
    }
}
