/*
 * Draws the filled copy icon for one persona card, with an accessibility description that joins a
 * fixed label to the card's name.
 */
package com.quadabex.study.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quadabex.study.companion.PersonaCard

@Composable
internal fun PersonaDialogCopyIcon(card: PersonaCard) {
    Icon(
        imageVector = Icons.Filled.ContentCopy,
        contentDescription = "复制${card.name}",
    )
}
