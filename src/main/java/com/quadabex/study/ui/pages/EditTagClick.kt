package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Tag

// 开始编辑该标签
internal fun editTagClick(tag: Tag, editing: MutableState<Tag?>): () -> Unit = { editing.value = tag }
