/*
 * Checks the current draft stem against already-stored questions to spot a likely duplicate before
 * saving.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.util.Fingerprint

// 本地重复检测：在已入库的题（最多取 200 条）里找题干相似的第一题。
internal suspend fun findDuplicateQuestion(repo: Repo, stemState: MutableState<String>): Question? {
    val candidates = repo.listQuestions(limit = 200)
    // Returns null when nothing matches or the repo returns no questions; the draft stem is
    // re-read from state on every comparison.
    return candidates.firstOrNull { Fingerprint.similar(it.stemPlain, stemState.value) }
}
