/*
 * Shows the AI reply that is still being generated as a typing bubble whose text is
 * streamText.value. Because the state is read during composition, each change to the accumulated
 * text recomposes the bubble. The bubble is never marked failed and ignores long presses.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quadabex.study.ui.components.ChatBubble

/** 正在流式生成的 AI 气泡：复用 ChatBubble、subStr 为流式累积文本。 */
internal class P10ChatStreamItem(
    private val streamText: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ChatBubble(
        subStr = streamText.value,
        isUser = false,
        roleLabel = "AI",
        typing = true,
        failed = false,
        onLongPress = P10ChatEmptyAction,
        )
    }
}
