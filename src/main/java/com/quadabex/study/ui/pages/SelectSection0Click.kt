package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

// 切换到第 0 个分区
private fun selectSection0Click(section: MutableIntState): () -> Unit = { section.intValue = 0 }
