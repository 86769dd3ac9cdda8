/*
 * Marks a form SAVED and stores the given question's id as savedQuestionId, linking the form to
 * the saved question.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.OcrSaveStatus
import com.quadabex.study.data.Question

internal class SavedStatusMapper(
	private val question: Question,
) : (OcrQuestionForm) -> OcrQuestionForm {
	override fun invoke(form: OcrQuestionForm): OcrQuestionForm {
		return form.copy(saveStatus = OcrSaveStatus.SAVED, savedQuestionId = question.id)
	}
}
