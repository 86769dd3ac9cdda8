package com.quadabex.study.ai

/**
 * Ignores the key; every call constructs a new default entry.
 */
object AiClientModelOutputLimitEntry : (AiClient.ModelLimitKey) -> AiClient.ModelLimitEntry { override fun invoke(it: AiClient.ModelLimitKey): AiClient.ModelLimitEntry { return AiClient.ModelLimitEntry() } }
