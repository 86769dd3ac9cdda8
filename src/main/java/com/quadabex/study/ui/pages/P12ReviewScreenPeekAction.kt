/*
 * No-argument callback that hands the current question, the preparing and awaiting-start flags and
 * the peek state holders to p12ReviewScreenPeek.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.review.VariantOutcome

/**
 * The question and both flags are plain values copied in at construction, unlike the MutableState
 * holders, so each call sees them as they were when this instance was built.
 */
internal class P12ReviewScreenPeekAction(var current: Question?, var preparing: Boolean, var awaitingStart: Boolean, var scope: CoroutineScope, var repo: Repo, var variant: MutableState<VariantOutcome?>, var peeked: MutableState<Boolean>, var peekText: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        p12ReviewScreenPeek(current, preparing, awaitingStart, scope, repo, variant, peeked, peekText)
    }

}
