/*
 * Wraps the page's coroutine scope, repository and three state holders in a no-argument callback
 * that launches clearSearchHistory in that scope.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal data class ClearHistoryAction(
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val history: MutableState<List<String>>,
    private val showClearHistory: MutableState<Boolean>,
    private val toast: MutableState<String>,
) : () -> Unit {

    /**
     * Returns at once; the store write and state resets finish later in the coroutine.
     */
    override fun invoke() {
        scope.launch {
            clearSearchHistory(repo, history, showClearHistory, toast)
        }
    }
}
