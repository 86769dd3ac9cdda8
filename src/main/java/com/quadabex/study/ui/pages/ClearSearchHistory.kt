package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearSearchHistory(
    repo: Repo,
    history: MutableState<List<String>>,
    showClearHistory: MutableState<Boolean>,
    toast: MutableState<String>,
) {
    // The store write runs off the caller's thread. The state below is reset only if the write
    // succeeded.
    val result = withContext(Dispatchers.IO) {
        clearHistoryStore(repo)
    }
    if (result.isFailure) {
        toast.value = "清空搜索历史失败"
        return
    }
    history.value = emptyList()
    showClearHistory.value = false
    toast.value = "已清空搜索历史"
}
