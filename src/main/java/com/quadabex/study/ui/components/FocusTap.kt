package com.quadabex.study.ui.components

/** 记录一次点选:位置 + 序号 */
internal data class FocusTap(val x: Float, val y: Float, val seq: Int)
