/*
 * Adapts an edit callback. Each edited form goes to updateForm, which replaces the stored form
 * with the original draft id and also receives the page states and boundaries.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState

internal class FormUpdateHandler(
	private val form: OcrQuestionForm,
	private val forms: MutableState<List<OcrQuestionForm>>,
	private val pageStates: MutableState<Map<Int, OcrPageState>>,
	private val boundaries: MutableState<List<BoundaryCandidate>>,
) : (OcrQuestionForm) -> Unit {
	override fun invoke(updated: OcrQuestionForm) {
		updateForm(
			forms,
			pageStates,
			boundaries,
			form.draft.id,
			ReplaceForm(updated),
		)
	}
}
