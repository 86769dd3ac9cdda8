/*
 * Maps a form to a copy whose save status is SAVING, with all other fields unchanged.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.OcrSaveStatus

internal object SavingStatusMapper : (OcrQuestionForm) -> OcrQuestionForm {
	override fun invoke(form: OcrQuestionForm): OcrQuestionForm {
		return form.copy(saveStatus = OcrSaveStatus.SAVING)
	}
}
