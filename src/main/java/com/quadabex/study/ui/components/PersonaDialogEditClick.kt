/*
 * Click handler that opens one card for editing by passing it, together with the original, draft
 * and error states, to personaDialogEdit.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

internal class PersonaDialogEditClick(
    private val card: PersonaCard,
    private val originalJson: MutableState<String>,
    private val draftJson: MutableState<String>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        personaDialogEdit(originalJson, draftJson, error, card)
    }
}
