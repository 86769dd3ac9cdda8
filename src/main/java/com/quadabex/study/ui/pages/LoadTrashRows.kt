package com.quadabex.study.ui.pages

import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode

// Pages through all questions (including deleted ones) and keeps only the deleted ones, newest first.
internal fun loadTrashRows(repo: Repo): List<Question> = runCatching {
    val out = mutableListOf<Question>()
    var offset = 0
    val pageSize = 100
    // Stops at the first short page.
    while (true) {
        val page = repo.listQuestions(QFilter(), SortMode.RECENT, pageSize, offset, true)
        out += page.filter { it.deletedAt != null }
        if (page.size < pageSize) break
        offset += pageSize
    }
    out.sortedByDescending { it.deletedAt ?: 0L }
}.getOrElse { emptyList() }
