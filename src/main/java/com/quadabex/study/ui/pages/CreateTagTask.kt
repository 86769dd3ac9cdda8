package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * If the tag can't be created, the dialog stays open without a toast; the state updates below run
 * only after a successful create.
 */
internal suspend fun createTagTask(
    name: String,
    repo: Repo,
    color: String,
    creating: MutableState<Boolean>,
    toast: MutableState<String>,
    tick: MutableIntState,
) {
    if (withContext(Dispatchers.IO) { P20ClassScreenCreateTag(repo, name, color) }.isFailure) return
    // These writes happen back on the caller's context, after the IO work has finished.
    creating.value = false
    toast.value = "已新建标签「$name」"
    tick.intValue = 1 + tick.intValue
}
