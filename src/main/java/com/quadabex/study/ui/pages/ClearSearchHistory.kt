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
    // The store write runs off the caller's thread. Its Result is not checked, so the state below
    // is reset even if the write failed.
    withContext(Dispatchers.IO) {
        clearHistoryStore(repo)
    }
    history.value = emptyList()
    showClearHistory.value = false
    toast.value = "已清空搜索历史"
}
