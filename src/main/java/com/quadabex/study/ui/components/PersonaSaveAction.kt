/*
 * Saves the captured draft through onSave inside action, which gets the scope, working and error
 * states.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import kotlinx.coroutines.CoroutineScope

class PersonaSaveAction internal constructor(
    private val onSave: suspend (PersonaCard) -> Unit,
    private val draft: PersonaCard,
    private val draftJson: MutableState<String?>,
    private val originalJson: MutableState<String?>,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The JSON snapshots are cleared only after onSave returns inside the same block, so if
        // onSave throws, the draft and original stay in place.
        action(scope, working, error) { onSave(draft); setDraftJson(draftJson, null); setOriginalJson(originalJson, null) }
    }
}
