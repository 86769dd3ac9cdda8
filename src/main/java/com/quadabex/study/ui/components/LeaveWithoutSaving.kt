/*
 * Wraps leavePersonaDialog as a no-argument callback. The given dialog state is passed through
 * unchanged and the final flag is set to false; LeaveAfterDiscard makes the same call with true.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState

internal class LeaveWithoutSaving(
    private val onDismiss: () -> Unit,
    private val working: MutableState<Boolean>,
    private val draftJson: MutableState<String>,
    private val originalJson: MutableState<String>,
    private val closeAfterDiscard: MutableState<Boolean>,
    private val discard: MutableState<Boolean>,
    private val error: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        leavePersonaDialog(
            onDismiss,
            working,
            draftJson,
            originalJson,
            closeAfterDiscard,
            discard,
            error,
            false
        )
    }
}
