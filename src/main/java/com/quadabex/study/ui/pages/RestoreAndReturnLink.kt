/*
 * Click callback that launches the reload-and-return-home coroutine in the given scope on the Main
 * dispatcher.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * TextLink onClick scope.launch：拉起重新加载数据 + 回到首页的协程。
 */
internal class RestoreAndReturnLink(
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val restoredMessage: MutableState<String?>,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // Main is used because RestoreAndReturnHome writes Compose state and calls the
        // NavHostController once withContext switches back from IO.
        scope.launch(Dispatchers.Main) { RestoreAndReturnHome(repo, restoredMessage, nav).invoke(this) }
    }
}
