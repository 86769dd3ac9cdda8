/*
 * Gathers what the question chat page needs in one call: the question, its session, that session's
 * messages, the preferred answer and the chat model target. Any exception in these steps makes the
 * result null.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.Repo

internal suspend fun loadChatData(repo: Repo, questionId: String, brain: Brain): ChatLoad? =
    runCatching {
        val question = repo.question(questionId)
        val session = repo.sessionForQuestion(questionId)
            ?: repo.createSession(questionId, kind = "question", title = "本题答疑")
        val target = brain.target(Capability.CHAT)
        val msgs = repo.messages(session.id)
        ChatLoad(
            q = question,
            session = session,
            messages = msgs,
            preferredAnswer = repo.preferredAnswer(questionId)?.finalAnswer.orEmpty(),
            hasChatAi = target != null,
            progressive = target?.provider?.advanced.let { it != null && it.streamOn && it.streamChar },
            modelName = target?.model.orEmpty(),
            providerName = target?.provider?.displayName.orEmpty(),
        )
    }.getOrNull()
