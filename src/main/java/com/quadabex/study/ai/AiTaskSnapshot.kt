/*
 * Immutable record of one AI task, holding its owner, kind, state, text, outcome, artifacts, links
 * and counters.
 */
package com.quadabex.study.ai

import java.util.UUID

/**
 * A fresh task gets a random UUID id, QUEUED state, zero attempts and revision, and updatedAt
 * equal to createdAt.
 */
data class AiTaskSnapshot(
    val id: String = UUID.randomUUID().toString(),
    val owner: String,
    val kind: String,
    val state: AiTaskState = AiTaskState.QUEUED,
    val text: String = "",
    val result: String = "",
    val error: String? = null,
    val detail: String = "",
    val artifacts: Map<String, String> = emptyMap(),
    val questionId: String? = null,
    val sessionId: String? = null,
    val attempts: Int = 0,
    val revision: Long = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
)
