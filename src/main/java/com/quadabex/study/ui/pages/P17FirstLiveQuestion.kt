package com.quadabex.study.ui.pages

import com.quadabex.study.analysis.AnalysisSignal
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

// First question of the signal that still exists and has not been deleted.
internal suspend fun firstLiveQuestion(
    signal: AnalysisSignal,
    repo: Repo,
): Question? {
    // Ids are checked in list order, and unknown or deleted questions are skipped. Returns null if
    // none remain.
    return signal.questionIds.firstNotNullOfOrNull { id ->
        repo.question(id)?.takeIf { question -> question.deletedAt == null }
    }
}
