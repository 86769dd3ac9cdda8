/*
 * Picks the id of the subject with the most questions, running one count query per subject.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject

internal suspend fun List<Subject>.pickSelectedSubject(repo: Repo): String =
    maxByOrNull { repo.countQuestions(QFilter(subjectId = it.id)) }?.id.orEmpty()
