/*
 * Click handler that forwards seventeen pieces of review-screen state to masterNow. Compared with
 * the grade handlers it carries no judgeMsg, variant or peekText, and its parameters come in a
 * different order. The holders are shared with the screen, so masterNow's writes reach the UI
 * through them.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.review.ReviewAttemptStore

import kotlinx.coroutines.CoroutineScope

/**
 * current, preparing and awaitingStart are fixed when this object is built. The mutable holders
 * are read when masterNow runs.
 */
internal class P12MasterNow(
    private val current: Question,
    private val preparing: Boolean,
    private val awaitingStart: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val resultNote: MutableState<String?>,
    private val itemStart: MutableLongState,
    private val sid: MutableState<String>,
    private val attempts: ReviewAttemptStore,
    private val answerText: MutableState<String>,
    private val repo: Repo,
    private val peeked: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val index: MutableIntState,
    private val questions: MutableState<List<Question>>,
    private val nav: NavHostController,
    private val finished: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Order is positional and differs from the grade calls, with resultNote right after busy
        // and peeked after repo. Argument lists copied between these handlers must be reordered to
        // match, because same-typed states would swap without a compile error.
        masterNow(
            current,
            preparing,
            awaitingStart,
            scope,
            busy,
            resultNote,
            itemStart,
            sid,
            attempts,
            answerText,
            repo,
            peeked,
            error,
            index,
            questions,
            nav,
            finished
        )
    }
}
