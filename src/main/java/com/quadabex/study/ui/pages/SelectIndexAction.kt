/*
 * Selects an image by index, setting both the Compose selection state and CaptureSession.index so
 * the two stay the same.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class SelectIndexAction(
    private val idx: Int,
    private val selectedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedIndex.intValue = idx
        CaptureSession.index = idx
    }
}
