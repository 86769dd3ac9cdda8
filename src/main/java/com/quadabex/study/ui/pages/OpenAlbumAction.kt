/*
 * Callback with no arguments that opens the album by passing its stored picker launcher to
 * openAlbum. The launcher returns a list of picked URIs.
 */
package com.quadabex.study.ui.pages

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

private class OpenAlbumAction(
    private val pickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        openAlbum(pickerLauncher)
    }
}
