/*
 * Permanently deletes one question by id and returns any thrown exception as a failed Result.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

internal suspend fun hardDeleteQuestion(repo: Repo, question: Question): Result<Unit> =
        runCatching { repo.hardDelete(question.id) }
