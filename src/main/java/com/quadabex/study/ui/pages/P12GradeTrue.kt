/*
 * Click handler that hands review-screen state to grade, with true, null and false as its final
 * three arguments. The state holders belong to the screen, and grade's writes reach the UI through
 * them. It is P12GradeFalse with only the first fixed argument flipped.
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
 * The Question and the two Boolean flags are captured by value when the handler is created, so
 * they reflect the moment it was built. Every MutableState-style holder, by contrast, is read when
 * grade runs.
 */
internal class P12GradeTrue(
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
        // Order here must line up with grade's parameters. Several neighbours share a type, such
        // as the four nullable-string states, or sid and answerText, so a swap would compile
        // silently.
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
            true,
            null,
            false
        )
    }
}
