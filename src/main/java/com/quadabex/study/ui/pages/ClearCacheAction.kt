/*
 * This callable performs a confirmed cache clear. It drops the confirmation flag, clears the cache
 * on the IO dispatcher, then shows a toast and increments tick.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class ClearCacheAction(
    private val scope: CoroutineScope,
    private val confirmClearCache: MutableState<Boolean>,
    private val context: Context,
    private val repo: Repo,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The flag is dropped before launching, so the prompt closes at once rather than after the
        // IO work.
        confirmClearCache.value = false
        scope.launch {
            withContext(Dispatchers.IO) { repo.clearCache() }
            context.backupToast("缓存已清理")
            // tick changes only after clearing finishes, so anything keyed on it sees the state
            // after the clear.
            tick.intValue++
        }
    }
}
