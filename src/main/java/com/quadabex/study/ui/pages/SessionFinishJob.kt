/*
 * Holds one session id and asks the repository to finish that review session.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

internal class SessionFinishJob(
    private val repo: Repo,
    private val sid: String,
) {
    suspend fun finish(): Unit = repo.finishReviewSession(sid)
}
