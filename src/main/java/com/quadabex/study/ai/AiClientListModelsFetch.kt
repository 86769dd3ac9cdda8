package com.quadabex.study.ai

import com.quadabex.study.data.ProviderConfig

/**
 * Fetching happens on invocation; provider, key and epoch are fixed at construction.
 */
class AiClientListModelsFetch(private val provider: ProviderConfig, private val key: String, private val epoch: Long) : () -> AiClient.ModelsResult { override fun invoke(): AiClient.ModelsResult { return AiClient.fetchModels(provider, key, epoch) } }
