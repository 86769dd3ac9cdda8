package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

// 输入框内容变化时更新备注草稿。
internal class NoteDraftChange(private val noteDraft: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { noteDraft.value = it } }
