/*
 * Zero-argument click callback that hands the stored context, notice state and the job's path to
 * tryShare when invoked.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ExportJob

internal class P25ExportJobShareAction(
    private val job: ExportJob,
    private val ctx: Context,
    private val notice: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        tryShare(ctx, notice, job.path)
    }
}
