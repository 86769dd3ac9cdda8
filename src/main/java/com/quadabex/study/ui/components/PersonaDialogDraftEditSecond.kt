/*
 * Text-change handler that turns the description field's text into a new draft JSON.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

internal class PersonaDialogDraftEditSecond(
    private val draft: PersonaCard,
    private val draftJson: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Each call copies from the draft captured when this handler was built, not from
        // draftJson's latest value.
        draftJson.value = draft.copy(description = it).json()
    }
}
