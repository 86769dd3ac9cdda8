/*
 * Suspending wrapper that asks AiClient for a provider's model list using the given key.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.ProviderConfig

internal suspend fun lookupModels(cfg: ProviderConfig, key: String): AiClient.ModelsResult {
    return AiClient.listModelsResult(cfg, key)
}
