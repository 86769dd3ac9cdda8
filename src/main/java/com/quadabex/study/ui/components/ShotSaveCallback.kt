/*
 * Reports the outcome of saving one capture to a known file into shared Compose state. Either
 * outcome clears the busy flag; success also counts the shot, puts the file first in a five-entry
 * list and reports it, while failure sets a hint.
 */
package com.quadabex.study.ui.components

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal class ShotSaveCallback(
    private val busyState: MutableState<Boolean>,
    private val shots: SnapshotStateList<File>,
    private val file: File,
    private val onCaptured: (File) -> Unit,
    private val shotCount: MutableState<Int>,
    private val hint: MutableState<String>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(results: ImageCapture.OutputFileResults) {
        busyState.value = false
        shotCount.value += 1
        shots.add(0, file)
        // Keep only the five most recent shots.
        while (shots.size > 5) shots.removeAt(shots.lastIndex)
        // Runs after the list update, so the callback already sees this file at index 0.
        onCaptured(file)
    }

    override fun onError(exc: ImageCaptureException) {
        busyState.value = false
        // Falls back to a fixed reason when the exception has no message.
        hint.value = "拍照失败：${exc.message ?: "未知原因"}"
    }
}
