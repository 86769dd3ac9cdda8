package com.quadabex.study.ai

import com.quadabex.study.app
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.util.KeyStore
import stubs.ProviderStandIn
import stubs.StandInKeyStore

/**
 * Adds a provider pointing at [standIn] through the app's own Repo and KeyStore, makes it primary
 * and binds all seven capabilities to it ("stand-in-vision" for OCR, "stand-in-text" otherwise).
 */
fun useStandIn(standIn: ProviderStandIn, protocol: String = "openai"): ProviderConfig {
    StandInKeyStore.install()
    val id = "standin-$protocol"
    val cfg = ProviderConfig(
        id = id, templateId = "custom", displayName = "Stand-in $protocol", protocol = protocol,
        baseUrl = standIn.baseUrl, keyAlias = "provider_key_$id", enabled = true, isPrimary = true,
        isBackup = false, defaultModel = "stand-in-text", lastTestAt = null, lastTestResult = null,
        createdAt = 0L, modelId = "stand-in-text", visionModelId = "stand-in-vision",
    )
    KeyStore(app).put(cfg.keyAlias, standIn.apiKey)
    app.repo.upsertProvider(cfg)
    Capability.entries.forEach { app.repo.bind(it.key, id, if (it == Capability.OCR) "stand-in-vision" else "stand-in-text") }
    return cfg
}
