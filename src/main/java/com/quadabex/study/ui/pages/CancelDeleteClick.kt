package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Tag

// 取消删除：关闭确认框
private fun cancelDeleteClick(deleting: MutableState<Tag?>): () -> Unit = { deleting.value = null }
