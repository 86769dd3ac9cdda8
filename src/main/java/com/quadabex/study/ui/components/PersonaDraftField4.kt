/*
 * Edits the background text of a persona draft. Each new value is copied into the captured draft,
 * and the resulting JSON replaces draftJson.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

class PersonaDraftField4 internal constructor(
    private val draft: PersonaCard,
    private val draftJson: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setDraftJson(draftJson, draft.copy(background = it).json())
    }
}
