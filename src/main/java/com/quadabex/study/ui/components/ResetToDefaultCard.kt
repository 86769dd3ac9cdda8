/*
 * Callback that calls editPersonaDialog with the given state and a newly built default
 * PersonaCard, so each call gets a fresh instance.
 */
package com.quadabex.study.ui.components

import androidx.compose.runtime.MutableState
import com.quadabex.study.companion.PersonaCard

internal class ResetToDefaultCard(
    private val originalJson: MutableState<String>,
    private val draftJson: MutableState<String>,
    private val error: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        editPersonaDialog(originalJson, draftJson, error, PersonaCard())
    }
}
