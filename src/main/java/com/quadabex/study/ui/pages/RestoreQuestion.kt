/*
 * Restores one question by id and wraps any thrown exception in a failed Result.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

internal suspend fun restoreQuestion(repo: Repo, question: Question): Result<Unit> =
        runCatching { repo.restore(question.id) }
