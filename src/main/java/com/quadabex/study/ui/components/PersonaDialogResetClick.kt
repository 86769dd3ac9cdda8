/*
 * Click handler that starts the editor from the default persona while recording the real card as
 * the original.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

internal class PersonaDialogResetClick(
    private val card: PersonaCard,
    private val originalJson: MutableState<String>,
    private val draftJson: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Start the draft from the default persona but keep the card's revision
        personaDialogEdit(
            originalJson,
            draftJson,
            error,
            PersonaCard.DEFAULT.copy(revision = card.revision),
        )
        // Runs after personaDialogEdit, so it replaces whatever originalJson held with this card's
        // JSON, while draftJson is left from the default-based call.
        originalJson.value = card.json()
    }
}
