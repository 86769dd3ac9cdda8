/*
 * A zero-argument function object that, when invoked, gives one fixed provider template and the
 * editor's state holders to applyTemplate. This lets a template entry's click handler be a class
 * instance rather than an inline lambda.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.ProviderTemplate

// 点选供应商模板 → 套用该模板
internal class ApplyTemplateAction(
    private val template: ProviderTemplate,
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
        // Each state holder is passed on unchanged. The template captured at construction is the
        // one applied, so each template entry needs its own instance.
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
            t = template,
        )
    }
}
