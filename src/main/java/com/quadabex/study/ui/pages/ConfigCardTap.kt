/*
 * Adapts a no-argument click callback to an Offset handler that discards the tap position.
 */
package com.quadabex.study.ui.pages

import androidx.compose.ui.geometry.Offset

private class ConfigCardTap(
    private val onClick: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(o: Offset) = onClick()
}
