package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject

private class LoadSubjects(
    private val repo: Repo,
    private val subjects: MutableState<List<Subject>>,
) {
    suspend operator fun invoke() {
        // Replaces the whole list with what the repository returns for subjects.
        subjects.value = repo.subjects()
    }
}
