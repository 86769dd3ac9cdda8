/*
 * Deletes one question form by draft id, drops every boundary candidate that names that draft on
 * either side, and then persists the page state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState

internal class FormRemovalAction(
	private val forms: MutableState<List<OcrQuestionForm>>,
	private val form: OcrQuestionForm,
	private val boundaries: MutableState<List<BoundaryCandidate>>,
	private val pageStates: MutableState<Map<Int, OcrPageState>>,
) : () -> Unit {
	override fun invoke() {
		writeForms(forms, readForms(forms).filter { it.draft.id != form.draft.id })
		writeBoundaries(
			boundaries,
			readBoundaries(boundaries)
				.filter { it.leftDraftId != form.draft.id && it.rightDraftId != form.draft.id },
		)
		// Runs only after both lists are rewritten, so the persisted state includes both removals.
		persist(pageStates, forms, boundaries)
	}
}
