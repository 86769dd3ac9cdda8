/*
 * Holds two no-argument callback objects that forward captured Compose state holders to overloads
 * of recognize. RecognizeAction serves the single-question form and hands over the brain,
 * coroutine scope, context and every field's state, so whatever recognize writes lands directly in
 * the caller's state. RetryFailedPagesAction serves the batch page and passes page states, forms,
 * boundaries and the batch id instead. Neither invoke reads or changes any state itself.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.BoundaryCandidate
import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Brain
import com.quadabex.study.data.Subject

import kotlinx.coroutines.CoroutineScope

internal class RecognizeAction(
    private val brain: Brain,
    private val scope: CoroutineScope,
    private val recognizing: MutableState<Boolean>,
    private val context: Context,
    private val ocrErrorCode: MutableState<String?>,
    private val error: MutableState<String?>,
    private val subject: MutableState<Subject?>,
    private val stem: MutableState<String>,
    private val subjects: MutableState<List<Subject>>,
    private val selectedKps: MutableState<Set<String>>,
    private val difficulty: MutableIntState,
    private val myAnswer: MutableState<String>,
    private val correctAnswer: MutableState<String>,
    private val note: MutableState<String>,
    private val sourceType: MutableState<String>,
    private val guessNote: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so this order must match the recognize overload it resolves
        // to.
        recognize(brain, scope, recognizing, context, ocrErrorCode, error, subject, stem, subjects, selectedKps, difficulty, myAnswer, correctAnswer, note, sourceType, guessNote)
    }
}

/** 重试失败页按钮回调（批量录入页）。 */
internal class RetryFailedPagesAction(
	private val brain: Brain,
	private val recognizing: MutableState<Boolean>,
	private val pageStates: MutableState<Map<Int, OcrPageState>>,
	private val forms: MutableState<List<OcrQuestionForm>>,
	private val boundaries: MutableState<List<BoundaryCandidate>>,
	private val error: MutableState<String?>,
	private val batchId: String,
) : () -> Unit {
	override fun invoke() {
		// Unlike RecognizeAction, no scope or context is passed, and the literal true is fixed for
		// every invocation.
		recognize(brain, recognizing, pageStates, forms, boundaries, error, batchId, true)
	}
}
