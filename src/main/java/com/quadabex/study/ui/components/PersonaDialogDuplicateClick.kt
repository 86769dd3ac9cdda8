/*
 * Click handler that requests a copy of one persona card by its id.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard
import kotlinx.coroutines.CoroutineScope

internal class PersonaDialogDuplicateClick(
    private val onDuplicate: suspend (String) -> Unit,
    private val card: PersonaCard,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // personaDialogAction gets the scope and the shared working and error states along with
        // the suspend block that calls onDuplicate.
        personaDialogAction(scope, working, error) {
            onDuplicate(card.id)
        }
    }
}
