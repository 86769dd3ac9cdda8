/*
 * Click handler that, when invoked, passes review-screen state to the shared grade function, with
 * false, null, false as its last three arguments. It owns no state of its own. The MutableState,
 * MutableIntState and MutableLongState holders are shared with the screen, so whatever grade
 * writes into them shows up there. P12GradeTrue differs only in the first of those three fixed
 * arguments.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.review.ReviewAttemptStore
import com.quadabex.study.review.VariantOutcome

import kotlinx.coroutines.CoroutineScope

/**
 * current, preparing and awaitingStart are plain values fixed at construction, so a handler built
 * before a recomposition still passes the old question and flags, while the state holders are read
 * live.
 */
internal class P12GradeFalse(
    private val current: Question,
    private val preparing: Boolean,
    private val awaitingStart: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val itemStart: MutableLongState,
    private val peeked: MutableState<Boolean>,
    private val sid: MutableState<String>,
    private val attempts: ReviewAttemptStore,
    private val answerText: MutableState<String>,
    private val repo: Repo,
    private val error: MutableState<String?>,
    private val judgeMsg: MutableState<String?>,
    private val resultNote: MutableState<String?>,
    private val variant: MutableState<VariantOutcome?>,
    private val peekText: MutableState<String?>,
    private val index: MutableIntState,
    private val questions: MutableState<List<Question>>,
    private val nav: NavHostController,
    private val finished: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so this order must match grade's parameter list. error,
        // judgeMsg, resultNote and peekText share the type MutableState<String?>, so swapping any
        // two would still compile.
        grade(
            current,
            preparing,
            awaitingStart,
            scope,
            busy,
            itemStart,
            peeked,
            sid,
            attempts,
            answerText,
            repo,
            error,
            judgeMsg,
            resultNote,
            variant,
            peekText,
            index,
            questions,
            nav,
            finished,
            false,
            null,
            false
        )
    }
}
