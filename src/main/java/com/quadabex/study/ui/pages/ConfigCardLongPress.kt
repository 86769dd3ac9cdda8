/*
 * Adapts a no-argument long-click callback to an Offset handler that ignores the press position.
 */
package com.quadabex.study.ui.pages

import androidx.compose.ui.geometry.Offset

private class ConfigCardLongPress(
    private val onLongClick: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(o: Offset) = onLongClick()
}
