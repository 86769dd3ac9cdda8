package com.quadabex.study.ai

/**
 * Yields each message's content unchanged, shaped as a joinToString transform.
 */
object AiClientGeminiBodySystem2 : (AiMessage) -> CharSequence { override fun invoke(it: AiMessage) = it.content }
