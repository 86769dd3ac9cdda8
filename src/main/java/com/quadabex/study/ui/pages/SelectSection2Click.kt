package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

// 切换到第 2 个分区
private fun selectSection2Click(section: MutableIntState): () -> Unit = { section.intValue = 2 }
