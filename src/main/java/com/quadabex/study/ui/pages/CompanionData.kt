/*
 * Bundles one companion chat session's state into a single value: messages, chosen and available
 * personas, token total, flags, model and provider names, and citations.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.review.StudyCitation

/**
 * Equality compares every field, and nothing checks that persona is one of personas.
 */
internal data class CompanionData(
    val sessionId: String,
    val messages: List<ChatMessage>,
    val persona: PersonaCard,
    val personas: List<PersonaCard>,
    val tokensTotal: Int,
    val safetyFlag: Boolean,
    val createdAt: Long,
    val hasAi: Boolean,
    val progressive: Boolean,
    val modelName: String,
    val providerName: String,
    /** Companion 端资料引用摘要。 */
    val citations: List<StudyCitation>,
)
