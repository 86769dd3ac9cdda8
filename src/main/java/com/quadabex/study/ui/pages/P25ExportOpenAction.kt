/*
 * Like the job open callback, but takes a bare path string rather than reading it from an
 * ExportJob.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState

internal class P25ExportOpenAction(
    private val path: String,
    private val ctx: Context,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        tryOpen(ctx, notice, path)
    }
}
