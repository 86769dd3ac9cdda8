package com.quadabex.study.ai

/**
 * Reads AiClient.foreground on every call, so later changes are seen.
 */
object AiClientChatResForeground : () -> Boolean { override fun invoke(): Boolean { return AiClient.foreground } }
