package com.quadabex.study.data

/**
 * 学习搭档会话，可归属某道题（questionId 可空时为通用对话）。
 * 不同类型的会话靠 kind 区分。
 */
data class ChatSession(
    val id: String,
    val questionId: String?,  // 可空（通用对话，不锚定题目）
    val kind: String,         // question_chat | note_chat | search_ans | mock_research
    val mode: String?,        // guided | direct
    val providerId: String?,
    val modelId: String?,
    val title: String,
    val contextSnapshotJson: String?,
    val messagesCount: Int,
    val tokensTotal: Int,
    val safetyFlag: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    // 本会话使用的 persona
    val personaId: String? = null,
)
