/*
 * Carries one chat message, with optional reasoning text, tool calls and tool-call id.
 */
package com.quadabex.study.ai

data class AiMessage(
    val role: String,
    val content: String,
    val thinking: String? = null,
    val toolCalls: List<AiToolCall> = emptyList(),
    val toolCallId: String? = null
)
