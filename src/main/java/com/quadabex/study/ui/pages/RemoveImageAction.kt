/*
 * Removes one image from CaptureSession and updates the count state. It then picks a new selection
 * and copies it into CaptureSession.index.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

private class RemoveImageAction(
    private val idx: Int,
    private val selectedIndex: MutableIntState,
    private val count: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val selPath = CaptureSession.images.getOrNull(selectedIndex.intValue)
        CaptureSession.removeAt(idx)
        count.intValue = CaptureSession.images.size
        // Keep the previously selected image selected if it is still present
        val fallback = idx.coerceAtMost((count.intValue - 1).coerceAtLeast(0))
        val nextIdx = if (selPath != null)
            // The selection is tracked by path, so removing an earlier image moves the selection
            // down one place with its image. If the selected image was the one removed, indexOf
            // returns -1 and the fallback is used.
            CaptureSession.images.indexOf(selPath).takeIf { it >= 0 } ?: fallback
        else fallback
        selectedIndex.intValue = nextIdx
        CaptureSession.index = selectedIndex.intValue
    }
}
