/*
 * Clears the companion chat history off the main thread, then shows a toast and increments a
 * shared counter so anything reading it recomposes.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清空学习伙伴对话记录 → Toast → tick 自增以刷新界面。 */
class ClearChatRecords(
    private val context: Context,
    private val repo: Repo,
    private val tick: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // invoke suspends here until the clear finishes on the IO dispatcher, so the toast never
        // appears before the data is gone.
        withContext(Dispatchers.IO) { repo.clearCompanionHistory() }
        // These run back on the caller's context; incrementing tick, e.g. 3 to 4, signals
        // observers to refresh.
        context.toastMsg("学习伙伴对话记录已清空"); tick.intValue++
    }
}
