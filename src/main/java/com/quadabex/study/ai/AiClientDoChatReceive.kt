package com.quadabex.study.ai

/**
 * Records accumulated text, not the delta: "Hel", "lo" record "Hel", then "Hello".
 */
class AiClientDoChatReceive(private val rawText: StringBuilder, private val context: AiRequestContext, private val requestId: String) : (String) -> Unit { override fun invoke(delta: String) { rawText.append(delta); context.recordPartial(requestId, rawText.toString()) } }
