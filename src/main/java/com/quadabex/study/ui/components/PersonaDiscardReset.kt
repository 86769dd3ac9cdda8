/*
 * Resets the discard flag to false when invoked and leaves the draft, original and error states as
 * they are.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState

class PersonaDiscardReset internal constructor(private val discard: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setDiscard(discard, false)
    }
}
