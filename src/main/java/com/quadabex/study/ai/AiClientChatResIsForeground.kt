package com.quadabex.study.ai

/**
 * Asks the given client instance on every call, not a cached value.
 */
class AiClientChatResIsForeground(private val receiver: AiClient) : () -> Boolean { override fun invoke(): Boolean { return receiver.isForeground() } }
