/*
 * Switches one image to display mode 0 with enhancement on and filterMode reset to 0. It drops the
 * cached preview and marks the edit dirty.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class ResetToEnhancedModeAction(
    private val path: String,
    private val displayMode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        CaptureSession.clearPreview(path)
        displayMode.intValue = 0
        val edit = CaptureSession.editOf(path)
        edit.useEnhanced = true
        edit.filterMode = 0
        edit.viewMode = 0
        edit.dirty = true
    }
}
