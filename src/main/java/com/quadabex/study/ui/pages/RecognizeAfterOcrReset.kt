/*
 * Retry callback for the single-question OCR form that holds the same state holders as
 * RecognizeAction. When invoked, it first clears the OCR error code and then makes the identical
 * recognize call.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Brain
import com.quadabex.study.data.Subject

import kotlinx.coroutines.CoroutineScope

internal class RecognizeAfterOcrReset(
    private val ocrErrorCode: MutableState<String?>,
    private val brain: Brain,
    private val scope: CoroutineScope,
    private val recognizing: MutableState<Boolean>,
    private val context: Context,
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
        // Cleared first so the previous attempt's code does not carry into the new run; recognize
        // still receives this holder and may set a fresh value.
        ocrErrorCode.value = null
        recognize(brain, scope, recognizing, context, ocrErrorCode, error, subject, stem, subjects, selectedKps, difficulty, myAnswer, correctAnswer, note, sourceType, guessNote)
    }
}
