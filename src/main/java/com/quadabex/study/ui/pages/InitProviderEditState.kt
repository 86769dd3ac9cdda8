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
    // A blank id means a new config, so the repository is not queried and existing stays null.
    val existing = if (providerId.isNotBlank()) repo.provider(providerId) else null
    // Template lookup order: the existing config's templateId, then providerId read as a template
    // id, then the first template. Opening with a template id therefore preselects that template.
    val tpl = existing?.let { ProviderTemplates.byId(it.templateId) }
        ?: ProviderTemplates.byId(providerId) ?: ProviderTemplates.all.first()
    // Empty when there is no existing config or no key is stored under its alias.
    val stored = existing?.let { keys.get(it.keyAlias) }.orEmpty()
    val countExisting = repo.providers().size
    P22ProviderEditScreenLambda70(existingDelegate, existing)
    P22ProviderEditScreenLambda73(storedKeyDelegate, stored)
    P22ProviderEditScreenLambda79(
        templateIdDelegate,
        existing?.templateId ?: tpl.id,
    )
    P22ProviderEditScreenLambda82(
        configNameDelegate,
        existing?.displayName ?: "配置 ${countExisting + 1}",
    )
    P22ProviderEditScreenLambda85(
        protocolDelegate,
        existing?.protocol ?: tpl.protocol,
    )
    P22ProviderEditScreenLambda88(
        baseUrlDelegate,
        existing?.baseUrl ?: tpl.baseUrl,
    )
    P22ProviderEditScreenLambda91(
        modelIdDelegate,
        existing?.let { it.modelId.ifBlank { it.defaultModel } }.orEmpty(),
    )
    P22ProviderEditScreenLambda94(
        visionModelIdDelegate,
        existing?.visionModelId.orEmpty(),
    )
    P22ProviderEditScreenLambda97(
        textModelIdDelegate,
        existing?.textModelId.orEmpty(),
    )
    P22ProviderEditScreenLambda100(
        advancedDelegate,
        existing?.advanced ?: AdvancedOptions(),
    )
    P22ProviderEditScreenLambda103(
        modelsDelegate,
        existing?.let { ProviderTemplates.byId(it.templateId)?.models } ?: tpl.models,
    )
    P22ProviderEditScreenLambda76(loadedDelegate, true)
    // The baseline must be built after every field above is written, because it is read back from
    // the same states. The API key is not set here, so its current value is used, trimmed.
    P22ProviderEditScreenLambda166(
        baselineDelegate,
        providerSignature(
            P22ProviderEditScreenLambda81(configNameDelegate),
            P22ProviderEditScreenLambda84(protocolDelegate),
            P22ProviderEditScreenLambda87(baseUrlDelegate),
            P22ProviderEditScreenLambda90(modelIdDelegate),
            P22ProviderEditScreenLambda93(visionModelIdDelegate),
            P22ProviderEditScreenLambda96(textModelIdDelegate),
            P22ProviderEditScreenLambda99(advancedDelegate),
            P22ProviderEditScreenLambda108(apiKeyDelegate).trim(),
        ),
    )
}
