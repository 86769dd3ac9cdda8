package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Tag

// 显示该标签的删除确认框
private fun askDeleteTagClick(tag: Tag, deleting: MutableState<Tag?>): () -> Unit = { deleting.value = tag }
