/*
 * Hands the unlink of question qid to mutate with the shared scope, busy, message and revision
 * states. It mirrors the confirm mutation but needs no candidate.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MemoryScreenUnlinkCandidateMutation(
    private val qid: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val revision: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        mutate(scope, busy, message, revision, MemoryScreenUnlinkCandidate(qid))
    }
}
