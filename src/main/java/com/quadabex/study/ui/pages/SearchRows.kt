/*
 * Asks the repository for questions filtered by the keyword, in RECENT sort mode with the fixed
 * argument 50. Any exception yields an empty list.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode

internal fun searchRows(repo: Repo, kw: String): List<Question> =
    runCatching {
        repo.listQuestions(
            QFilter(kw),
            SortMode.RECENT,
            50,
        )
    }.getOrDefault(emptyList())
