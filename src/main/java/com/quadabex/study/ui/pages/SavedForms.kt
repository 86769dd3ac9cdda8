/*
 * Reconciles each form with the repository: a form with a saved record for this batch gets SAVED
 * and its question id, and all other forms keep their status except SAVING.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.OcrSaveStatus
import com.quadabex.study.data.Repo

/** 计算已保存表单：查找已保存的题目，未完成的保存标记为失败。 */
internal suspend fun savedForms(
    repo: Repo,
    formsState: MutableState<List<OcrQuestionForm>>,
    batchId: String
): List<OcrQuestionForm> =
    formsState.value.map { form ->
        val savedId = repo.savedOcrQuestion(batchId, form.draft.id)
        // A saved record wins over any local status, including FAILED.
        savedId?.let { form.copy(saveStatus = OcrSaveStatus.SAVED, savedQuestionId = it) }
            ?: if (form.saveStatus == OcrSaveStatus.SAVING) {
                form.copy(saveStatus = OcrSaveStatus.FAILED)
            } else form
    }
