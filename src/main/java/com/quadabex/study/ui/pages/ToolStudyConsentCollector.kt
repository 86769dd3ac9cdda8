/*
 * Collects consent values and mirrors each one into two UI states: the pending tool-study request,
 * and the set of selected citation question ids. Each emission fully replaces both states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.TaskStudyConsent
import kotlinx.coroutines.flow.FlowCollector

/**
 * consentFlow 消费：同步待确认的工具学习请求（无请求时置 null），
 * 并默认勾选其全部引用题目（无请求时为空集）。
 */
internal class ToolStudyConsentCollector(
    private val pendingToolStudy: MutableState<PendingToolStudy?>,
    private val selectedToolCitations: MutableState<Set<String>>
) : FlowCollector<TaskStudyConsent?> {
    override suspend fun emit(value: TaskStudyConsent?) {
        val consent = value
        setPendingToolStudy(
            pendingToolStudy,
            consent?.let { PendingToolStudy(it.query, it.citations, it.decision) },
        )
        // Every citation starts out selected. For example, two citations whose questions have ids
        // a and b give {a, b}, while a null consent gives an empty set.
        setSelectedToolCitations(
            selectedToolCitations,
            consent?.citations?.map { it.question.id }?.toSet() ?: emptySet(),
        )
    }
}
