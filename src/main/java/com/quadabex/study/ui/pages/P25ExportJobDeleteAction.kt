/*
 * Callback that deletes one export job on the IO dispatcher, then increments refresh so observers
 * reload.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class P25ExportJobDeleteAction(
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val job: ExportJob,
    private val refresh: MutableIntState,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            withContext(Dispatchers.IO) { repo.deleteExport(job.id) }
            // Runs only after the delete returns; if deleteExport throws, the counter is never
            // bumped.
            refresh.intValue++
        }
    }
}
