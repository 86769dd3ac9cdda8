/*
 * Starts the restore launcher with the MIME types application/json and text/plain as its input
 * array.
 */
package com.quadabex.study.ui.pages

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RestoreLauncher(
    private val restore: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        restore.launch(arrayOf("application/json", "text/plain"))
    }
}
