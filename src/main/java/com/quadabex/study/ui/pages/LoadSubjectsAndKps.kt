/*
 * Fetches all subjects, then each subject's Kp list, and publishes both into the given states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject

/** 加载科目与知识点。 */
private suspend fun loadSubjectsAndKps(
    repo: Repo,
    subjectsState: MutableState<List<Subject>>,
    allKpsState: MutableState<List<Kp>>
) {
    subjectsState.value = repo.subjects()
    // One repo.kps call per subject, in subject order; no subjects gives an empty list.
    val allKps = subjectsState.value.flatMap { repo.kps(it.id) }
    // Set only after every call returns, so it never holds a partial list.
    allKpsState.value = allKps
}
