package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 线程删除标签，然后关闭确认框、提示并触发刷新
internal suspend fun deleteTagAndNotify(repo: Repo, tag: Tag, deleting: MutableState<Tag?>, toast: MutableState<String>, tick: MutableIntState) {
    // The state updates below run only after this IO block returns, and only if the delete
    // succeeded.
    if (withContext(Dispatchers.IO) { deleteTagResult(repo, tag) }.isFailure) return
    deleting.value = null
    toast.value = "已删除标签「${tag.name}」"
    // Bumped last, so the refresh follows the deletion attempt.
    tick.intValue = tick.intValue + 1
}
