package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Failures from createTagInBackground are not caught here, so the state updates below run only
 * after it returns normally.
 */
internal suspend fun createTagTask(
    name: String,
    repo: Repo,
    color: String,
    creating: MutableState<Boolean>,
    toast: MutableState<String>,
    tick: MutableIntState,
) {
    withContext(Dispatchers.IO) { P20ClassScreenCreateTag(repo, name, color) }
    // These writes happen back on the caller's context, after the IO work has finished.
    creating.value = false
    toast.value = "已新建标签「$name」"
    tick.intValue = 1 + tick.intValue
}
