package com.quadabex.study.ui.pages

import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.ProviderConfig

/**
 * A blank modelId, even whitespace only, falls back to defaultModel.
 */
fun runProviderTest(config: ProviderConfig, key: String): AiClient.Result {
    return AiClient.test(config, key, config.modelId.ifBlank { config.defaultModel })
}
