/*
 * Prepares a review session for the page. It uses the current session id or starts the next
 * session, then fetches that session's questions and row and writes them into the shared Compose
 * states. The loaded id, and whether the question list is empty, go into the refs for the caller.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.ReviewSessionRow

import kotlin.jvm.internal.Ref

internal class SessionLoader(
    private val repo: Repo,
    private val brain: Brain,
    private val loadedSid: Ref.ObjectRef<String?>,
    private val loadedEmpty: Ref.BooleanRef,
    private val sidState: MutableState<String>,
    private val sessionState: MutableState<ReviewSessionRow?>,
    private val questionsState: MutableState<List<Question>>,
    private val noticeState: MutableState<String?>,
    private val aiJudgeOnState: MutableState<Boolean>,
) {
    suspend fun load() {
        // 没有会话号时开启下一轮复习
        val s = if (sidState.value.isBlank()) repo.startNextReviewSession() else sidState.value
        // A blank id skips both queries, which leaves an empty list and a null row.
        val list = if (s.isBlank()) emptyList() else repo.prepareReviewSession(s)
        val row = if (s.isBlank()) null else repo.reviewSession(s)
        sidState.value = s
        sessionState.value = row
        questionsState.value = list
        noticeState.value = null
        // AI judging is on only when judgeMode, which defaults to "ai", equals "ai" and the brain
        // supports the judge capability.
        aiJudgeOnState.value = repo.settings.getString("judgeMode", "ai") == "ai" && brain.hasAi(Capability.JUDGE)
        loadedSid.element = s
        loadedEmpty.element = list.isEmpty()
    }

}
