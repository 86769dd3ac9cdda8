/*
 * Click handler that starts the given launcher with the zip MIME type as its input.
 */
package com.quadabex.study.ui.pages

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher


internal class PickZipAction(private val pickZip: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() {
          pickZip.launch("application/zip") 
}
}
