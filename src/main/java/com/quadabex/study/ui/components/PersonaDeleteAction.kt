/*
 * Deletes one persona as a no-argument function object. Invoking it first clears deleteId through
 * setDeleteId, then runs onDelete for the captured id inside action, with the scope, working and
 * error states.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PersonaDeleteAction internal constructor(
    private val deleteId: MutableState<String?>,
    private val onDelete: suspend (String) -> Unit,
    private val id: String,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setDeleteId(deleteId, null); action(scope, working, error) { onDelete(id) }
    }
}
