/*
 * Zero-argument callback that starts a model-list fetch for the "text" slot. It forwards its
 * captured coroutine scope, the screen's MutableState holders and the newId string to
 * p22FetchModels. newId is a plain String, so it stays fixed for the life of this instance, while
 * the other values live in shared state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.ModelInfo
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.ProviderConfig
import kotlinx.coroutines.CoroutineScope

// 为 "text" 槽拉取模型列表
internal class FetchTextModels(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val baseUrl: MutableState<String>,
    private val err: MutableState<String?>,
    private val apiKey: MutableState<String>,
    private val storedKey: MutableState<String>,
    private val fetchError: MutableState<String?>,
    private val modelsFromServer: MutableState<Boolean>,
    private val pickerSlot: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val newId: String,
    private val existing: MutableState<ProviderConfig?>,
    private val templateId: MutableState<String>,
    private val configName: MutableState<String>,
    private val protocol: MutableState<String>,
    private val modelId: MutableState<String>,
    private val visionModelId: MutableState<String>,
    private val textModelId: MutableState<String>,
    private val advanced: MutableState<AdvancedOptions>,
    private val fetched: MutableState<List<ModelInfo>>,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so the callee sees the values current
     * at click time and any writes it makes reach the shared state. The argument order must match
     * p22FetchModels, and only the trailing slot tag differs from the main and vision variants.
     */
    override fun invoke() { p22FetchModels(scope, busy, baseUrl, err, apiKey, storedKey, fetchError, modelsFromServer, pickerSlot, notice, newId, existing, templateId, configName, protocol, modelId, visionModelId, textModelId, advanced, fetched, "text") }
}
