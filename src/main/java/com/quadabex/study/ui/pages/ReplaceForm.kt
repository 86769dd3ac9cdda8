/*
 * A form updater that ignores the current form and always returns updated.
 */
package com.quadabex.study.ui.pages

/** 替换表单。 */
internal class ReplaceForm(
    private val updated: OcrQuestionForm
) : (OcrQuestionForm) -> OcrQuestionForm {
    override fun invoke(current: OcrQuestionForm): OcrQuestionForm = updated
}
