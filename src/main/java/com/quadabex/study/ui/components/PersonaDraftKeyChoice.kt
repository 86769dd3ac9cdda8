/*
 * Picks a voice for a persona draft. Invoking it sets voiceId to the captured key on a copy of the
 * draft and writes that copy's JSON to draftJson.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

class PersonaDraftKeyChoice internal constructor(
    private val draft: PersonaCard,
    private val key: String,
    private val draftJson: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setDraftJson(draftJson, draft.copy(voiceId = key).json())
    }
}
