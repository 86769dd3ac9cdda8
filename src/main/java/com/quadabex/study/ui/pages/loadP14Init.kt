/*
 * Loads the practice-scope screen's first data in one suspend call: subjects, kps, weak points,
 * generation capability, and the preset question's subject and kp ids.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.Repo

internal suspend fun loadP14Init(
    presetRef: String,
    repo: Repo,
    brain: Brain,
): P14Init {
    // A blank reference or a deleted question gives no preset, which leaves subjectId empty and
    // kpIds empty.
    val preset = presetRef.takeIf { it.isNotBlank() }?.let { repo.question(it) }?.takeIf { it.deletedAt == null }
    val subjects = repo.subjects()
    val kps = repo.kps()
    val weakPoints = repo.weakPoints()
    val hasAi = brain.hasAi(Capability.GENERATE)
    val subjectId = preset?.subjectId ?: ""
    val kpIds = preset?.let { repo.kpIdsOf(it.id) }.orEmpty()
    val initialInit = P14Init(subjects, kps, weakPoints, hasAi, subjectId, kpIds)
    return initialInit
}
