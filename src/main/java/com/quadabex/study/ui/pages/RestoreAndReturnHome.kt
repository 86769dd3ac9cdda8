/*
 * Runs the data reload on the IO dispatcher, then clears the restore message and pops the
 * navigation stack back to the home route.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 重新加载数据任务 body：完成后清空提示 + 弹回到首页。
 */
internal class RestoreAndReturnHome(
    private val repo: Repo,
    private val restoredMessage: MutableState<String?>,
    private val nav: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 重置 db + warm cache + 重新读 settings
        withContext(Dispatchers.IO) { ReloadDataTask(repo).invoke(this) }
        restoredMessage.value = null
        runCatching {
            // With inclusive = false, home stays on the stack, and runCatching hides any
            // navigation failure.
            nav.popBackStack("home", inclusive = false)
        }
    }
}
