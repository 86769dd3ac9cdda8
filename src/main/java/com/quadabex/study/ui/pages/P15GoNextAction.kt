/*
 * Packages the advance-to-next-question step as a no-argument callback. It captures the navigation
 * controller, the set id and the per-question Compose state holders, then hands all of them to
 * goNext on each call. The holders are shared with the page that created them, so whatever goNext
 * writes is what that page observes next.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class P15GoNextAction(
    private val nav: NavHostController,
    private val setId: String,
    private val idxState: MutableIntState,
    private val viewsState: MutableState<List<PracticeView>>,
    private val selectedKeyState: MutableState<String>,
    private val textAnswerState: MutableState<String>,
    private val submittedState: MutableState<Boolean>,
    private val judgingState: MutableState<Boolean>,
    private val correctState: MutableState<Boolean?>,
    private val recordedState: MutableState<Boolean>,
    private val aiJudgingState: MutableState<Boolean>,
    private val aiVerdictState: MutableState<Pair<Boolean, String>?>,
    private val aiJudgeErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments must follow goNext's parameter order, because neighbours such as
        // submittedState and judgingState share a type and would still compile if swapped.
        goNext(
            nav,
            setId,
            idxState,
            viewsState,
            selectedKeyState,
            textAnswerState,
            submittedState,
            judgingState,
            correctState,
            recordedState,
            aiJudgingState,
            aiVerdictState,
            aiJudgeErrorState,
        )
    }
}
