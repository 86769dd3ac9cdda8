/*
 * Builds a starting cascade state from subjects and knowledge points by matching tokens against kp
 * ids or names. A reference subject that exists anchors the match. Otherwise the first matching kp
 * decides the subject. The result opens collapsed when any kp matched.
 */
@file:JvmName("PracticeCascadeStateKt")

package com.quadabex.study.ui.pages

import com.quadabex.study.data.Kp
import com.quadabex.study.data.Subject

fun practiceCascadePreset(
    subjects: List<Subject>,
    knowledgePoints: List<Kp>,
    kpTokens: Set<String>,
    referenceSubjectId: String = "",
    referenceKpIds: Set<String> = emptySet(),
): PracticeCascadeState {
    val referenceSubject = subjects.firstOrNull { it.id == referenceSubjectId }
    // With a reference subject, a kp must belong to it and be listed in referenceKpIds. An empty
    // token set then accepts all such kps.
    val matchedKnowledgePoints = if (referenceSubject != null) {
        knowledgePoints.filter { kp ->
            kp.subjectId == referenceSubject.id &&
                kp.id in referenceKpIds &&
                (kpTokens.isEmpty() || kp.id in kpTokens || kp.name in kpTokens)
        }
    } else {
        knowledgePoints.filter { kp -> kp.id in kpTokens || kp.name in kpTokens }
    }
    // Falls back to the first matched kp's subject. If neither exists, it returns the default
    // empty state at the STAGE step.
    val subject = referenceSubject
        ?: subjects.firstOrNull { it.id == matchedKnowledgePoints.firstOrNull()?.subjectId }
        ?: return PracticeCascadeState()
    return PracticeCascadeState(
        stage = subject.stage,
        subjectId = subject.id,
        selectedKpIds = matchedKnowledgePoints
            .filter { it.subjectId == subject.id }
            .map(Kp::id)
            .toSet(),
        activeLevel = if (matchedKnowledgePoints.isEmpty()) {
            CascadeLevel.KNOWLEDGE_POINT
        } else {
            CascadeLevel.COLLAPSED
        },
    )
}
