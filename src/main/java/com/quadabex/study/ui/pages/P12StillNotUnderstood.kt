/*
 * Click handler that forwards fifteen values to stillNotUnderstood. Unlike the grade and masterNow
 * handlers, it passes no index, question list, navigation controller or finished flag. The review
 * state it passes is still shared with the screen through the mutable holders.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.review.ReviewAttemptStore
import com.quadabex.study.review.VariantOutcome

import kotlinx.coroutines.CoroutineScope

/**
 * current, preparing and awaitingStart are captured at construction. The holders, including
 * variant and peekText, are read when stillNotUnderstood runs.
 */
internal class P12StillNotUnderstood(
    private val current: Question,
    private val preparing: Boolean,
    private val awaitingStart: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val resultNote: MutableState<String?>,
    private val attempts: ReviewAttemptStore,
    private val sid: MutableState<String>,
    private val answerText: MutableState<String>,
    private val repo: Repo,
    private val peeked: MutableState<Boolean>,
    private val itemStart: MutableLongState,
    private val variant: MutableState<VariantOutcome?>,
    private val peekText: MutableState<String?>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Parameter order here is its own: attempts comes before sid, and itemStart comes after
        // peeked. It must follow stillNotUnderstood's signature rather than the other handlers.
        stillNotUnderstood(
            current,
            preparing,
            awaitingStart,
            scope,
            busy,
            resultNote,
            attempts,
            sid,
            answerText,
            repo,
            peeked,
            itemStart,
            variant,
            peekText,
            error
        )
    }
}
