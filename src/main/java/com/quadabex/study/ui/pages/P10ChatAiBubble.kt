/*
 * Renders an AI reply that did not finish as a failed ChatBubble with a subtitle, a retry callback
 * and an error-code link. It holds the page's MutableState cells and hands the same cells to
 * P10ChatRetryAction and P10ChatErrorCodeNav, so both read current values when clicked. A long
 * press does nothing.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.ChatBubble

/** 回复未完成时的 AI 气泡：展示失败详情，可重试或查看失败码说明。 */
internal class P10ChatAiBubble(
    private val chatTask: AiTaskSnapshot?,
    private val errorCode: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val hasChatAi: MutableState<Boolean>,
    private val messages: MutableState<List<ChatMessage>>,
    private val hiddenIds: MutableState<Set<String>>,
    private val lastUserText: MutableState<String>,
    private val q: MutableState<Question?>,
    private val session: MutableState<ChatSession?>,
    private val pendingQuote: MutableState<String?>,
    private val input: MutableState<String>,
    private val chipsVisible: MutableState<Boolean>,
    private val streamText: MutableState<String>,
    private val failedSend: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val preferredAnswer: MutableState<String>,
    private val quoteByMessage: MutableState<Map<String, String>>,
    private val nav: NavHostController,
) {
    /**
     * The LazyItemScope parameter lets this be used as lazy-list item content; the body never uses
     * it.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The task's detail is used only when it has visible text; if it is null or blank, for
        // example "  ", the fallback message shows errorCode.value, and a null code appears as the
        // text null.
        ChatBubble(
            subStr = chatTask?.detail?.takeIf { it.isNotBlank() }
                ?: "回复未完成，已保留接收内容，可重试（${errorCode.value}）",
            isUser = false,
            roleLabel = "AI",
            typing = false,
            failed = true,
            onRetry = remember {
                // remember with no keys keeps the first retry action across recompositions. It
                // reads state only when clicked, so this holds as long as the same MutableState
                // objects are passed in.
                P10ChatRetryAction(
                    sending,
                    hasChatAi,
                    errorCode,
                    messages,
                    hiddenIds,
                    lastUserText,
                    q,
                    session,
                    pendingQuote,
                    input,
                    chipsVisible,
                    streamText,
                    failedSend,
                    stopped,
                    autoFollow,
                    preferredAnswer,
                    quoteByMessage,
                )
            },
            onOpenErrorCode = P10ChatErrorCodeNav(nav, errorCode),
            onLongPress = P10ChatEmptyAction,
        )
    }
}
