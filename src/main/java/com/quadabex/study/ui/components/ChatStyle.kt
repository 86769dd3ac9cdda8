package com.quadabex.study.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 聊天气泡样式：气泡圆角、字体、头像尺寸、显示开关与各类配色。
 */
data class ChatStyle(
    /** 气泡圆角（DP）。默认 25。 */
    val bubbleRadius: Dp = 25.dp,
    /** 字体大小（SP）。默认 15。 */
    val fontSize: TextUnit = 15.sp,
    /** 头像尺寸（DP）。默认 35。 */
    val avatarSize: Dp = 35.dp,
    /** 是否显示头像。默认 false。 */
    val showAvatar: Boolean = false,
    /** 是否显示消息时间。默认 true。 */
    val showTime: Boolean = true,
    /** 用户消息气泡背景色。默认蓝色。 */
    val mineColor: Color = Color(0xFF3D5AFE),
    /** 用户消息气泡文字色。默认纯白。 */
    val mineTextColor: Color = Color(0xFFFFFFFF),
    /** 聊天方消息气泡背景色。默认纯白。 */
    val otherColor: Color = Color(0xFFFFFFFF),
    /** 聊天方消息气泡文字色。默认深灰。 */
    val otherTextColor: Color = Color(0xFF212121),
    /** 系统消息文字背景色。默认浅灰。 */
    val systemBg: Color = Color(0xFFF0F0F0),
    /** 系统消息文字色。默认中灰。 */
    val systemText: Color = Color(0xFF757575),
)

/** 当前聊天页的气泡样式；聊天页按设置提供，其余位置用默认样式。 */
val LocalChatStyle = androidx.compose.runtime.staticCompositionLocalOf { ChatStyle() }
