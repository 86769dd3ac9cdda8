/*
 * Share counterpart of the path-based open callback: invoking it passes the context, notice state
 * and path to tryShare.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState

internal class P25ExportShareAction(
    private val path: String,
    private val ctx: Context,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        tryShare(ctx, notice, path)
    }
}
