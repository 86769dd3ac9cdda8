/*
 * Switches one image to display mode 1 with enhancement off. It clears the preview and marks the
 * edit dirty, while filterMode stays unchanged.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class ResetToRectifiedModeAction(
    private val path: String,
    private val displayMode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        CaptureSession.clearPreview(path)
        displayMode.intValue = 1
        val edit = CaptureSession.editOf(path)
        edit.useEnhanced = false
        edit.viewMode = 1
        edit.dirty = true
    }
}
