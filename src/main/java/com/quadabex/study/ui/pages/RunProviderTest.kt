/*
 * Runs a provider connection test through AiClient.test, with either a key passed in directly or
 * one that keyForTest picks from two Compose states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.ProviderConfig

fun runProviderTest(config: ProviderConfig, key: String): AiClient.Result {
    // A blank modelId falls back to defaultModel here, while the suspend overload below passes
    // modelId unchanged.
    return AiClient.test(config, key, config.modelId.ifBlank { config.defaultModel })
}

internal suspend fun runProviderTest(
    cfg: ProviderConfig,
    apiKey: MutableState<String>,
    storedKey: MutableState<String>
): AiClient.Result {
    return AiClient.test(cfg, keyForTest(apiKey, storedKey), cfg.modelId)
}
