package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 人设列表是否展开的初始状态：默认收起。 */
internal val showPersonasInit: () -> MutableState<Boolean> = { mutableStateOf(false) }
