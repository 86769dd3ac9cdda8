package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 打开新建标签对话框
internal fun openCreateClick(creating: MutableState<Boolean>): () -> Unit = { creating.value = true }
