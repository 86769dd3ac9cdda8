/*
 * When invoked, starts the export launcher with a fixed file name ending in .json as its input.
 */
package com.quadabex.study.ui.pages

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ExportLauncher(
    private val export: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        export.launch("无悔记忆.json")
    }
}
