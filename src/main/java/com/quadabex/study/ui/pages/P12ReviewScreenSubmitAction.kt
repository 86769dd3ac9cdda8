/*
 * No-argument submit callback that hands the current question, the preparing and awaiting-start
 * flags, judgeOwner, and the busy, answer, judge-message and variant holders to
 * p12ReviewScreenSubmitAi.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Question
import com.quadabex.study.review.VariantOutcome

internal class P12ReviewScreenSubmitAction(var current: Question?, var preparing: Boolean, var awaitingStart: Boolean, var judgeOwner: String, var busy: MutableState<Boolean>, var answerText: MutableState<String>, var judgeMsg: MutableState<String?>, var variant: MutableState<VariantOutcome?>) : () -> Unit {
    override fun invoke() {
        p12ReviewScreenSubmitAi(current, preparing, awaitingStart, judgeOwner, busy, answerText, judgeMsg, variant)
    }

}
