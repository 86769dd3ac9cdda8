package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Brain
import com.quadabex.study.data.Subject

import kotlinx.coroutines.CoroutineScope

/**
 * Callback that holds all the form state recognize reads or fills, passed on unchanged in this
 * order.
 */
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
        // Unlike RecognizeAfterOcrReset, ocrErrorCode is left as it is before the call.
        recognize(brain, scope, recognizing, context, ocrErrorCode, error, subject, stem, subjects, selectedKps, difficulty, myAnswer, correctAnswer, note, sourceType, guessNote)
    }
}
