package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Tag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 确认删除按钮：在协程中执行删除
internal fun launchDeleteTagClick(scope: CoroutineScope, tag: Tag, repo: Repo, deleting: MutableState<Tag?>, toast: MutableState<String>, tick: MutableIntState): () -> Unit = { scope.launch { deleteTagAndNotify(repo, tag, deleting, toast, tick) } }
