package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * If renameTag throws, the exception is discarded and the dialog stays open without a toast.
 */
internal suspend fun renameTagTask(
    name: String,
    repo: Repo,
    tag: Tag,
    editing: MutableState<Tag?>,
    toast: MutableState<String>,
    tick: MutableIntState,
) {
    val result = withContext(Dispatchers.IO) { runCatching { repo.renameTag(tag.id, name) } }
    if (result.isFailure) return
    editing.value = null
    toast.value = "已重命名为「$name」"
    tick.intValue = 1 + tick.intValue
}
