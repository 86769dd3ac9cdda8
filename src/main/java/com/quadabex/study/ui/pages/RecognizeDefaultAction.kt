/*
 * A no-argument callback that runs recognize with a fixed brain, batch id and set of shared state
 * holders. This lets a click handler start recognition for this batch without passing any
 * arguments.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.OcrPageState

internal class RecognizeDefaultAction(
	private val brain: Brain,
	private val recognizing: MutableState<Boolean>,
	private val pageStates: MutableState<Map<Int, OcrPageState>>,
	private val forms: MutableState<List<OcrQuestionForm>>,
	private val boundaries: MutableState<List<BoundaryCandidate>>,
	private val error: MutableState<String?>,
	private val batchId: String,
) : () -> Unit {
	override fun invoke() {
		recognize(brain, recognizing, pageStates, forms, boundaries, error, batchId)
	}
}
