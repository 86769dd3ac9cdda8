package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject

/** 拉取全部科目；失败回空列表。 */
internal suspend fun loadSubjects(repo: Repo): List<Subject> =
    runCatching { repo.subjects() }.getOrElse { emptyList() }
