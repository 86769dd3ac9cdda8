package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

// 切换到第 1 个分区
private fun selectSection1Click(section: MutableIntState): () -> Unit = { section.intValue = 1 }
