/*
 * Fills the tags, subjects and kps state holders from the repo, swallowing any failure.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject
import com.quadabex.study.data.Tag

// 加载标签、科目和知识点列表，失败时忽略
internal suspend fun loadClassData(repo: Repo, tags: MutableState<List<Tag>>, subjects: MutableState<List<Subject>>, kps: MutableState<List<Kp>>) {
    // If repo.subjects() throws, tags is already updated, but subjects and kps keep their old
    // values.
    runCatching { tags.value = repo.tags(); subjects.value = repo.subjects(); kps.value = repo.kps() }
}
