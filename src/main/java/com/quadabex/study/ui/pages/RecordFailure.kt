package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

// Runs the recording in one transaction and returns the error, if any.
internal suspend fun recordFailure(
    repo: Repo,
    v: PracticeView,
    answerText: String,
    isCorrect: Boolean,
    mode: String,
    ms: Long,
    setId: String,
): Throwable? = runCatching<Unit> {
    // Any error, cancellation included, is returned instead of thrown. Null means everything was
    // stored.
    repo.aiTransaction(RecordFailureTransaction(repo, v, answerText, isCorrect, mode, ms, setId))
}.exceptionOrNull()
