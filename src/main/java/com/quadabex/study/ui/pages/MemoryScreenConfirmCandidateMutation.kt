/*
 * Runs a cluster confirmation through mutate, handing it the coroutine scope and the shared busy,
 * message and revision states. Each call builds a fresh MemoryScreenConfirmCandidate from the qid
 * and candidate fixed at construction, so confirming follows the same path as the other screen
 * actions.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.semantic.ClusterCandidate
import kotlinx.coroutines.CoroutineScope

internal class MemoryScreenConfirmCandidateMutation(
    private val qid: String,
    private val candidate: ClusterCandidate,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        mutate(scope, busy, message, revision, MemoryScreenConfirmCandidate(qid, candidate))
    }
}
