/*
 * Text-change handler that turns the name field's text into a new draft JSON.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

internal class PersonaDialogDraftNameEdit(
    private val draft: PersonaCard,
    private val draftJson: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Each call copies from the draft captured when this handler was built, not from
        // draftJson's latest value.
        draftJson.value = draft.copy(name = it).json()
    }
}
