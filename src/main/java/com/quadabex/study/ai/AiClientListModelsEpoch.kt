package com.quadabex.study.ai

/**
 * True only while the epoch captured at construction is still current.
 */
class AiClientListModelsEpoch(private val epoch: Long) : () -> Boolean { override fun invoke(): Boolean { return AiClient.isCurrentEpoch(epoch) } }
