package com.quadabex.study.ui.pages

import com.quadabex.study.ai.AiMessage
import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.review.StudyCitation

/**
 * 待确认的一轮对话：历史、发出内容、引用与人设。
 */
internal data class PendingStudyTurn(
    val history: List<AiMessage>,
    val outgoing: String,
    val newUserText: String?,
    val quote: String?,
    val sessionId: String,
    val citations: List<StudyCitation>,
    val persona: PersonaCard,
)
