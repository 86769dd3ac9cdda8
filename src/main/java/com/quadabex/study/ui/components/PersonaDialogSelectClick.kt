/*
 * Click handler that selects one persona card by its id.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import kotlinx.coroutines.CoroutineScope

internal class PersonaDialogSelectClick(
    private val onSelect: suspend (String) -> Unit,
    private val card: PersonaCard,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // personaDialogAction gets the scope and the shared working and error states along with
        // the suspend block that calls onSelect.
        personaDialogAction(scope, working, error) {
            onSelect(card.id)
        }
    }
}
