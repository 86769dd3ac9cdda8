package com.quadabex.study.data

/**
 * One message in a ChatSession, linked by sessionId; role and status are unchecked strings.
 */
data class ChatMessage(
    val id: String,
    val sessionId: String,
    val role: String,         // user | assistant | system
    val content: String,      // JSON array / 标记 / 纯文本
    val status: String,       // pending | streaming | done | error
    val createdAt: Long,
)
