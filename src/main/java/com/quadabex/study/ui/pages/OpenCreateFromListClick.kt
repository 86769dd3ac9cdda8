package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 从列表处打开新建标签对话框
private fun openCreateFromListClick(creating: MutableState<Boolean>): () -> Unit = { creating.value = true }
