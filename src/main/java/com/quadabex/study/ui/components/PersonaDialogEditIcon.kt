/*
 * Draws the filled edit icon for one persona card, with an accessibility description that joins a
 * fixed label to the card's name.
 */
package com.quadabex.study.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quadabex.study.companion.PersonaCard

@Composable
internal fun PersonaDialogEditIcon(card: PersonaCard) {
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = "编辑${card.name}",
    )
}
