package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Tag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception from renameTag is discarded, so the dialog always closes and the toast always
 * shows.
 */
internal suspend fun renameTagTask(
    name: String,
    repo: Repo,
    tag: Tag,
    editing: MutableState<Tag?>,
    toast: MutableState<String>,
    tick: MutableIntState,
) {
    withContext(Dispatchers.IO) { runCatching { repo.renameTag(tag.id, name) } }
    editing.value = null
    toast.value = "已重命名为「$name」"
    tick.intValue = 1 + tick.intValue
}
