/*
 * Edits the first message of a persona draft. Each new text goes into a copy of the captured
 * draft, and that copy's JSON is written to draftJson.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

class PersonaDraftField5 internal constructor(
    private val draft: PersonaCard,
    private val draftJson: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setDraftJson(draftJson, draft.copy(firstMessage = it).json())
    }
}
