package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

/**
 * Click handler that only stores this card's id in shared state to mark it for deletion; it
 * deletes nothing itself.
 */
internal class PersonaDialogDeleteClick(
    private val card: PersonaCard,
    private val deleteId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteId.value = card.id
    }
}
