/*
 * Fills the provider edit screen's states from a stored config when one is found, and otherwise
 * from a template. It reads the repo and key store, then writes each MutableState in turn. It sets
 * the loaded flag last and records a baseline signature from the values it just wrote.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.ModelInfo
import com.quadabex.study.ai.ProviderTemplates
import com.quadabex.study.data.AdvancedOptions
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.util.KeyStore

/** Initializes all provider edit fields for either a newly-added or an existing config. */
internal fun initProviderEditState(
    providerId: String,
    repo: Repo,
    keys: KeyStore,
    existingDelegate: MutableState<ProviderConfig?>,
    storedKeyDelegate: MutableState<String>,
    templateIdDelegate: MutableState<String>,
    configNameDelegate: MutableState<String>,
    protocolDelegate: MutableState<String>,
    baseUrlDelegate: MutableState<String>,
    modelIdDelegate: MutableState<String>,
    visionModelIdDelegate: MutableState<String>,
    textModelIdDelegate: MutableState<String>,
    advancedDelegate: MutableState<AdvancedOptions>,
    modelsDelegate: MutableState<List<ModelInfo>>,
    loadedDelegate: MutableState<Boolean>,
    apiKeyDelegate: MutableState<String>,
    baselineDelegate: MutableState<String>,
) {
    // A blank id skips the repo lookup entirely, so the screen starts as a new config.
    val existing = if (providerId.isNotBlank()) repo.provider(providerId) else null
    // The template is chosen in this order: the stored config's templateId, then the id itself
    // used as a template id, then the first template. first() throws if the template list is
    // empty.
    val tpl = existing?.let { ProviderTemplates.byId(it.templateId) }
        ?: ProviderTemplates.byId(providerId) ?: ProviderTemplates.all.first()
    // The key is read by the config's alias only when a stored config exists.
    val stored = existing?.let { keys.get(it.keyAlias) }.orEmpty()
    // The current provider count numbers the default name: with 2 saved providers, a new config's
    // name ends in 3.
    val countExisting = repo.providers().size
    existingDelegate.value = existing
    storedKeyDelegate.value = stored
    templateIdDelegate.value = existing?.templateId ?: tpl.id
    configNameDelegate.value = existing?.displayName ?: "配置 ${countExisting + 1}"
    protocolDelegate.value = existing?.protocol ?: tpl.protocol
    baseUrlDelegate.value = existing?.baseUrl ?: tpl.baseUrl
    // A blank stored modelId falls back to the config's defaultModel. A new config starts with no
    // model chosen.
    modelIdDelegate.value = existing?.let { it.modelId.ifBlank { it.defaultModel } }.orEmpty()
    visionModelIdDelegate.value = existing?.visionModelId.orEmpty()
    textModelIdDelegate.value = existing?.textModelId.orEmpty()
    advancedDelegate.value = existing?.advanced ?: AdvancedOptions()
    // Models come from the stored config's own template. If that template id is not found, the
    // list of the resolved tpl is used.
    modelsDelegate.value = existing?.let { ProviderTemplates.byId(it.templateId)?.models } ?: tpl.models
    loadedDelegate.value = true
    // The baseline reads the states just assigned above, so it must come after them. The API key
    // is the only input this function does not set; its current value is trimmed before use.
    baselineDelegate.value = providerSignature(
            configNameDelegate.value,
            protocolDelegate.value,
            baseUrlDelegate.value,
            modelIdDelegate.value,
            visionModelIdDelegate.value,
            textModelIdDelegate.value,
            advancedDelegate.value,
            apiKeyDelegate.value.trim(),
        )
}
