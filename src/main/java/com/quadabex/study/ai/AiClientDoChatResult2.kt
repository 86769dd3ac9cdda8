package com.quadabex.study.ai

/**
 * Deltas arriving after the captured epoch becomes stale are silently dropped.
 */
class AiClientDoChatResult2(private val callback: (String) -> Unit, private val epoch: Long) : (String) -> Unit { override fun invoke(delta: String) { if (AiClient.doChatValid(epoch)) callback(delta) } }
