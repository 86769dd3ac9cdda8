/*
 * Maps a form to a copy whose save status is FAILED, with all other fields unchanged.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.OcrSaveStatus

internal object FailedStatusMapper : (OcrQuestionForm) -> OcrQuestionForm {
	override fun invoke(form: OcrQuestionForm): OcrQuestionForm {
		return form.copy(saveStatus = OcrSaveStatus.FAILED)
	}
}
