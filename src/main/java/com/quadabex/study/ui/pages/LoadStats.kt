/*
 * Refills every statistics state holder from the repository in one pass: snapshot, daily stats,
 * per-subject counts, top error causes and achievements. Results reach callers only through the
 * passed states, and rangeIdx is read but not written.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.DailyStatRow
import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Snapshot

internal fun loadStats(
    repo: Repo,
    snap: MutableState<Snapshot?>,
    rangeIdx: MutableIntState,
    stats: MutableState<List<DailyStatRow>>,
    subjectDist: MutableState<List<Pair<String, Int>>>,
    causeDist: MutableState<List<Pair<String, Int>>>,
    achievements: MutableState<Set<String>>,
    achievementTimes: MutableState<Map<String, Long>>,
) {
    snap.value = repo.snapshot()
    // Index 0 gives 7 days, 1 gives 30, and any other value gives 3650.
    val days = when (rangeIdx.intValue) { 0 -> 7; 1 -> 30; else -> 3650 }
    stats.value = repo.dailyStats(days)

    // 各科题量分布
    val subs = repo.subjects()
    // Subjects with zero questions are dropped, and the rest are ordered by descending count.
    subjectDist.value = subs.mapNotNull { s ->
        val n = repo.countQuestions(QFilter(subjectId = s.id))
        if (n > 0) s.name to n else null
    }.sortedByDescending { it.second }

    // 高频出错原因 Top 8
    val qsAll = repo.listQuestions(limit = 120)
    val causeCounts = HashMap<String, Int>()
    for (q in qsAll) {
        // A question with two causes adds to both, so the counts can add up to more than the
        // number of questions.
        if (q.causeNames.isEmpty()) {
            causeCounts["未标注"] = (causeCounts["未标注"] ?: 0) + 1
        } else {
            for (c in q.causeNames) {
                causeCounts[c] = (causeCounts[c] ?: 0) + 1
            }
        }
    }
    // The sort is stable, so ties follow HashMap order, and which tied causes make the top 8 is
    // not fixed.
    causeDist.value = causeCounts.entries.sortedByDescending { it.value }.take(8).map { it.key to it.value }

    // 徽章 + 时间
    achievements.value = repo.achievements()
    achievementTimes.value = repo.achievementTimes()
}
