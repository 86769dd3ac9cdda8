/*
 * Discards an unsaved persona edit when invoked. It clears the discard flag, both JSON snapshots
 * and the error, then calls onDismiss only when closeAfterDiscard reads true.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState

class PersonaDiscardAction internal constructor(
    private val onDismiss: () -> Unit,
    private val discard: MutableState<Boolean>,
    private val draftJson: MutableState<String?>,
    private val originalJson: MutableState<String?>,
    private val error: MutableState<String?>,
    private val closeAfterDiscard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDiscard(discard, false); setDraftJson(draftJson, null); setOriginalJson(originalJson, null); setError(error, null)
        // The state is cleared before onDismiss runs, so a dismissed editor keeps no stale draft.
        if (isCloseAfterDiscard(closeAfterDiscard)) onDismiss()
    }
}
