package com.quadabex.study.ui.pages

import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Question

/** 聊天页加载快照 */
internal data class ChatLoad(
    val q: Question?,
    val session: ChatSession?,
    val messages: List<ChatMessage>,
    val preferredAnswer: String,
    val hasChatAi: Boolean,
    val progressive: Boolean,
    val modelName: String = "",
    val providerName: String = "",
)
