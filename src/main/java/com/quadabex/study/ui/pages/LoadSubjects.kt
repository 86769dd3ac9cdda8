package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject

/**
 * Returns subjects() as is, with no filtering or sorting here.
 */
internal suspend fun Repo.loadSubjects(): List<Subject> = subjects()
