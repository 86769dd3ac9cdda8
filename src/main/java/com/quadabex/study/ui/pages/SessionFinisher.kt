/*
 * Finishes the review session for the session id it was built with, through the repository.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

internal class SessionFinisher(
    private val repo: Repo,
    private val sid: String,
) {
    suspend fun finish() {
        repo.finishReviewSession(sid)
    }

}
