/*
 * Shows the given label as a plain Material 3 text with default styling.
 */
package com.quadabex.study.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PersonaLabel(label: String) {
    Text(label)
}
