/*
 * Click handler that runs a RetrySemanticAction through mutate on the given scope. It passes the
 * same message state to both, so the action's status text lands where mutate also gets it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RetrySemanticClick(
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        scope.mutate(busy, message, revision, RetrySemanticAction(message))
    }
}
