/*
 * Fetches all subjects in three ways, and only the top-level function turns a failure into an
 * empty list.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject

/**
 * Renamed on the JVM because this extension and loadSubjects(repo) would otherwise compile to the
 * same signature.
 */
@JvmName("loadSubjectsOf")
internal suspend fun Repo.loadSubjects(): List<Subject> = subjects()

/** 拉取全部科目；失败回空列表。 */
internal suspend fun loadSubjects(repo: Repo): List<Subject> =
    runCatching { repo.subjects() }.getOrElse { emptyList() }

internal class LoadSubjects(
    private val repo: Repo,
    private val subjects: MutableState<List<Subject>>,
) {
    suspend operator fun invoke() {
        subjects.value = repo.subjects()
    }
}
