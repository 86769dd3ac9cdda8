/*
 * Callback with no arguments that passes its context, permission launcher and camera-on state to
 * openCamera. This lets openCamera be used wherever a () -> Unit is expected.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class OpenCameraAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openCamera(context, permissionLauncher, cameraOn)
    }
}
