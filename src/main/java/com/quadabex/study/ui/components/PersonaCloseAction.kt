/*
 * Wraps a close request as a no-argument function object. Invoking it passes onDismiss and every
 * shared editor state, including the working, draft, discard and error states, to leave, with
 * false as the final argument.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState

class PersonaCloseAction internal constructor(
    private val onDismiss: () -> Unit,
    private val working: MutableState<Boolean>,
    private val draftJson: MutableState<String?>,
    private val originalJson: MutableState<String?>,
    private val closeAfterDiscard: MutableState<Boolean>,
    private val discard: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        leave(onDismiss, working, draftJson, originalJson, closeAfterDiscard, discard, error, false)
    }
}
