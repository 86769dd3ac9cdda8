/*
 * Dismisses a held-back turn and puts its user text back into the input box.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P30RestorePendingInputAction(
    private val pending: PendingStudyTurn,
    private val pendingStudyState: MutableState<PendingStudyTurn?>,
    private val inputState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pendingStudyState.value = null
        // A null newUserText leaves the current input as it is.
        pending.newUserText?.let { inputState.value = it }
    }
}
