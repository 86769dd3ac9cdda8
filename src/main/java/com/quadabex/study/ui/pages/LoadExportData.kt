/*
 * Loads up to 50 questions and 20 export jobs into state, then sets existing to only the job paths
 * whose file exists on disk when this call runs.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

import java.io.File

internal suspend fun Repo.loadExportData(
    questions: MutableState<List<Question>>,
    exports: MutableState<List<ExportJob>>,
    existing: MutableState<Set<String>>
) {
    questions.value = listQuestions(limit = 50)
    val list = exports(20)
    exports.value = list
    existing.value = list.filter { File(it.path).exists() }.map { it.path }.toSet()
}
