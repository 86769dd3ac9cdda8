/*
 * Draws the outlined delete icon for one persona card, labelled with the card's name for
 * accessibility.
 */
package com.quadabex.study.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quadabex.study.companion.PersonaCard

@Composable
internal fun PersonaDialogDeleteIcon(card: PersonaCard) {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "删除${card.name}",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
