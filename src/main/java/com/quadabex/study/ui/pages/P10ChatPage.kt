/*
 * Builds the per-question follow-up chat and drives its turns. A load effect keyed on questionId
 * and reload fills the question, session, messages and model info from loadChatData. send,
 * p10ChatScreenRetryLast and the chip and send actions all funnel into startChatTurn, which resets
 * per-turn state and hands the turn to app.userAi.chat. The reply is not awaited there; it is
 * followed through the task observed under "chat:" plus the session id. In-progress snapshots feed
 * a ChatStreamPacer that writes streamText, while a terminal snapshot cancels the pacer, rereads
 * messages from the repository and records any failure. stopGenerating stops the task under the
 * same key, and ChatLookControls edits the appearance holders that feed LocalChatStyle.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiMessage
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.app
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.data.ChatSession
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.CHAT_SPLIT_SEND_KEY
import com.quadabex.study.ui.components.ChatStreamPacer
import com.quadabex.study.ui.components.ChatStyle
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.LocalChatStyle
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// 追问聊天页（chat/{qid}）
// ─────────────────────────────────────────────────────────────────────────────

/** 快捷追问。 */
private val ChatChips = listOf("讲讲解题思路", "这题考什么知识点", "有没有更简单的方法")

/**
 * 针对一道题的追问：读取或新建本题会话，发送经 UserAiTasks.chat 交给 AI，回复流式显示并写入会话；
 * 失败可重试，生成中可停止；菜单可新建会话、刷新、查看会话信息与调整聊天外观（ChatStyle）。
 */
@Composable
fun P10ChatScreen(nav: NavHostController, questionId: String) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val scope = rememberCoroutineScope()
    val settings = app.settings
    val q = remember { mutableStateOf<Question?>(null) }
    val session = remember { mutableStateOf<ChatSession?>(null) }
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val preferredAnswer = remember { mutableStateOf("") }
    val hasChatAi = remember { mutableStateOf(false) }
    // Passed to ChatSplitSendEnabled when a pacer is created, so it governs how streamed text is
    // paced.
    val progressive = remember { mutableStateOf(false) }
    val modelName = remember { mutableStateOf("") }
    val providerName = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    // True while a turn is in flight. Both startChatTurn and the task observer set it, so a turn
    // already running when the page opens also shows as in progress.
    val sending = remember { mutableStateOf(false) }
    val streamText = remember { mutableStateOf("") }
    val errorCode = remember { mutableStateOf<String?>(null) }
    // Marks that the last turn failed; the observer sets it and startChatTurn clears it.
    val failedSend = remember { mutableStateOf(false) }
    val stopped = remember { mutableStateOf(false) }
    val autoFollow = remember { mutableStateOf(true) }
    val input = remember { mutableStateOf("") }
    val lastUserText = remember { mutableStateOf("") }
    val pendingQuote = remember { mutableStateOf<String?>(null) }
    // Ids hidden on this screen only. They are dropped from display and from the history sent to
    // the AI, but nothing here writes them to the repository.
    val hiddenIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Maps a user message id to the quote it was sent with, filled from task artifacts; retry
    // reads it to rebuild the outgoing text.
    val quoteByMessage = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val chipsVisible = remember { mutableStateOf(true) }
    val sheetFor = remember { mutableStateOf<ChatMessage?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    val confirmNew = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    // Created lazily on the first in-progress snapshot and dropped when the task ends, so each
    // turn starts with empty accumulated text.
    val pacer = remember { mutableStateOf<ChatStreamPacer?>(null) }
    // Appearance values are read from settings once; ChatLookControls in the info dialog edits
    // these same holders.
    val radius = remember { mutableIntStateOf(settings.getChatBubbleRadius()) }
    val font = remember { mutableIntStateOf(settings.getChatFontSize()) }
    val avatar = remember { mutableIntStateOf(settings.getChatAvatarSize()) }
    val showAvatar = remember { mutableStateOf(settings.getChatShowAvatar()) }
    val showTime = remember { mutableStateOf(settings.getChatShowTime()) }
    // Rebuilt on every composition from the current holder values, so moving a slider in the info
    // dialog restyles the list at once.
    val chatStyle = ChatStyle(
        bubbleRadius = radius.intValue.dp,
        fontSize = font.intValue.sp,
        avatarSize = avatar.intValue.dp,
        showAvatar = showAvatar.value,
        showTime = showTime.value,
    )

    LaunchedEffect(questionId, reload.intValue) {
        val data = withContext(Dispatchers.IO) { loadChatData(repo, questionId, brain) }
        // A null result keeps whatever was loaded before.
        if (data != null) {
            q.value = data.q
            session.value = data.session
            messages.value = data.messages
            preferredAnswer.value = data.preferredAnswer
            hasChatAi.value = data.hasChatAi
            progressive.value = data.progressive
            modelName.value = data.modelName
            providerName.value = data.providerName
        }
        // Set even when the load failed, so the page then shows the not-found hint.
        loading.value = false
    }

    // 本会话的聊天任务：生成中逐段显示，结束后从库里重读消息。
    val sid = session.value?.id
    // remember is keyed on sid, so switching sessions subscribes to the new task. While no session
    // is loaded, the key is just "chat:".
    val chatTask by remember(sid) { app.aiTasks.observe("chat:${sid.orEmpty()}") }.collectAsState()
    // Re-runs on each new revision or state of the task, and whenever the session changes.
    LaunchedEffect(chatTask?.revision, chatTask?.state, sid) {
        val task = chatTask ?: return@LaunchedEffect
        if (!task.state.terminal) {
            sending.value = true
            // One pacer serves every snapshot of a turn, so its accumulated text tracks what has
            // already been shown.
            val p = pacer.value ?: ChatStreamPacer(scope, ChatSplitSendEnabled(progressive), StreamTextUpdater(streamText)).also { pacer.value = it }
            val shown = p.accumulated
            // Only the unseen suffix is pushed: with "abc" accumulated and task text "abcdef",
            // "def" goes in. A text that is not longer, or no longer starts with what was shown,
            // pushes nothing.
            if (task.text.length > shown.length && task.text.startsWith(shown)) p.push(task.text.substring(shown.length))
            return@LaunchedEffect
        }
        // From here on the task is terminal, so the pacer is stopped and cleared before the final
        // state is applied.
        pacer.value?.cancel()
        pacer.value = null
        val quote = task.artifacts["quote"]
        val userMsg = task.artifacts["userMessageId"]
        // Both artifacts must be present. The quote is then remembered for that user message so a
        // retry can resend it.
        if (quote != null && userMsg != null) quoteByMessage.value = quoteByMessage.value + (userMsg to quote)
        // Messages are reread from the repository; if that throws, the current list is kept.
        if (sid != null) messages.value = withContext(Dispatchers.IO) { runCatching { repo.messages(sid) }.getOrDefault(messages.value) }
        // Captured before sending is cleared, so the failure flag reflects whether this screen was
        // following the turn.
        val wasSending = sending.value
        sending.value = false
        streamText.value = ""
        if (task.state == AiTaskState.FAILED || task.state == AiTaskState.INTERRUPTED) {
            // Falls back to "E1000" when the task reports no error; failedSend keeps an earlier
            // true.
            errorCode.value = task.error ?: "E1000"
            failedSend.value = wasSending || failedSend.value
        }
    }

    // Hides messages the user hid, any message still streaming and failed replies; a failed user
    // message stays visible.
    val visible = messages.value.filter {
        it.id !in hiddenIds.value && it.status != "streaming" && !(it.role != "user" && it.status == "failed")
    }
    val listState = rememberLazyListState()
    // With reverseLayout, item 0 is the newest, so this keeps the latest message in view while
    // autoFollow is on. A failed scroll is ignored.
    LaunchedEffect(visible.size, streamText.value.length) {
        if (autoFollow.value) runCatching { listState.scrollToItem(0) }
    }

    CompositionLocalProvider(LocalChatStyle provides chatStyle) {
        PageScaffold(
            title = "追问 AI",
            onBack = { nav.popBackStack() },
            topActions = { ChatTopBarActions(menuOpen, showInfo, confirmNew, nav, reload)(this) },
            scrollable = false,
        ) {
            // Returns from the content lambda only, so the dialogs below are still composed.
            if (loading.value) {
                LoadingBlock()
                return@PageScaffold
            }
            if (q.value == null) {
                Hint("题目不存在或已删除")
                return@PageScaffold
            }
            // weight(1f) lets the list take the space the chips, quote and input rows leave over.
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                state = listState,
                reverseLayout = true,
                content = ChatLazyListContent(
                    visible, sending, streamText, failedSend, errorCode, chatTask, hasChatAi, messages, hiddenIds,
                    lastUserText, q, session, pendingQuote, input, chipsVisible, stopped, autoFollow, preferredAnswer,
                    quoteByMessage, nav, chatStyle, sheetFor,
                ),
            )
            // Chips show only before the first send on this screen and never during a turn.
            if (chipsVisible.value && !sending.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.s2)) {
                    ChatChips.forEach { chip ->
                        AssistChip(
                            onClick = ChipSendAction(chip, sending, input, hasChatAi, errorCode, q, session, pendingQuote, messages, hiddenIds, lastUserText, chipsVisible, streamText, failedSend, stopped, autoFollow, preferredAnswer),
                            label = { Text(chip) },
                        )
                    }
                }
            }
            pendingQuote.value?.let { quote ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the first 40 characters are previewed; the stored quote itself can be
                    // up to 200 characters from the message dialog.
                    Text("引用：${quote.take(40)}", Modifier.weight(1f), fontSize = 12.sp)
                    TextButton(onClick = { pendingQuote.value = null }) { Text("取消引用") }
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = Dimens.s2), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("继续问这道题") },
                    maxLines = 4,
                )
                // The stop button replaces send for the whole turn.
                if (sending.value) {
                    TextButton(onClick = StopGeneratingAction(stopped, session, pacer)) { Text("停止") }
                } else {
                    // Disabled for blank input; send also trims the text and ignores it if empty.
                    TextButton(
                        onClick = SendInputAction(input, sending, hasChatAi, errorCode, q, session, pendingQuote, messages, hiddenIds, lastUserText, chipsVisible, streamText, failedSend, stopped, autoFollow, preferredAnswer),
                        enabled = input.value.isNotBlank(),
                    ) { Text("发送") }
                }
            }
        }
    }

    // Confirms starting a fresh session; StartNewChatAction receives the holders it needs to
    // reset.
    if (confirmNew.value) {
        AlertDialog(
            onDismissRequest = { confirmNew.value = false },
            title = { Text("新建会话") },
            text = { Text("当前会话会保留，新的会话从空白开始。") },
            confirmButton = {
                TextButton(onClick = StartNewChatAction(scope, confirmNew, repo, questionId, session, messages, errorCode, failedSend, streamText, hiddenIds, quoteByMessage, pendingQuote, chipsVisible)) { Text("新建") }
            },
            dismissButton = { TextButton(onClick = { confirmNew.value = false }) { Text("取消") } },
        )
    }
    // Shows model info and the appearance controls, wired to this screen's own holders so changes
    // apply live.
    if (showInfo.value) {
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            title = { Text("会话信息") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("模型：${modelName.value.ifBlank { "未配置" }}  ·  ${providerName.value}")
                    Text("消息数：${messages.value.size}")
                    Text("聊天外观", Modifier.padding(top = Dimens.s2))
                    ChatLookControls(settings, radius, font, avatar, showAvatar, showTime)
                }
            },
            confirmButton = { TextButton(onClick = { showInfo.value = false }) { Text("关闭") } },
        )
    }
    // Per-message dialog opened by setting sheetFor. Copy puts the full text on the clipboard,
    // quote keeps the first 200 characters for the next send, and hide adds the id to hiddenIds;
    // each choice closes the dialog.
    sheetFor.value?.let { msg ->
        val clipboard = LocalClipboardManager.current
        AlertDialog(
            onDismissRequest = { sheetFor.value = null },
            text = { Text(msg.content.take(200)) },
            confirmButton = {
                Row {
                    TextButton(onClick = { clipboard.setText(AnnotatedString(msg.content)); sheetFor.value = null }) { Text("复制") }
                    TextButton(onClick = { pendingQuote.value = msg.content.take(200); sheetFor.value = null }) { Text("引用") }
                    TextButton(onClick = { hiddenIds.value = hiddenIds.value + msg.id; sheetFor.value = null }) { Text("隐藏") }
                }
            },
        )
    }
}

/** 开始一轮：清掉上一轮的错误与流式文本，交给 UserAiTasks.chat。 */
private fun startChatTurn(
    question: Question,
    sid: String,
    history: List<AiMessage>,
    outgoing: String,
    newUserText: String?,
    quote: String?,
    sending: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    streamText: MutableState<String>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    preferredAnswer: MutableState<String>,
) {
    // Set before the chat call so a second tap is turned away by the sending checks in send and
    // retry.
    sending.value = true
    errorCode.value = null
    streamText.value = ""
    failedSend.value = false
    stopped.value = false
    // Re-enabled so the new reply is followed even if the user had scrolled away.
    autoFollow.value = true
    // Passes the preferred answer text as it is now. For a retry, newUserText and quote arrive as
    // null.
    app.userAi.chat(question, sid, history, outgoing, newUserText, preferredAnswer.value, quote)
}

/** 已完成消息（未隐藏）作为历史。 */
private fun chatHistory(messages: List<ChatMessage>, hiddenIds: Set<String>): List<AiMessage> =
    messages.filter { it.id !in hiddenIds && it.status == "done" }.map { AiMessage(it.role, it.content) }

/** 发送 [text]：正在生成或文本为空时不发；带上待引用的内容。 */
internal fun send(
    sending: MutableState<Boolean>,
    hasChatAi: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    q: MutableState<Question?>,
    session: MutableState<ChatSession?>,
    pendingQuote: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastUserText: MutableState<String>,
    input: MutableState<String>,
    chipsVisible: MutableState<Boolean>,
    streamText: MutableState<String>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    preferredAnswer: MutableState<String>,
    text: String,
) {
    val t = text.trim()
    val question = q.value
    val sid = session.value?.id
    // Any failed check returns without a message, and the input text stays as typed.
    if (t.isEmpty() || sending.value || question == null || sid == null) return
    val quote = pendingQuote.value
    // For example, quote "x=2" and text "why" give "引用：「x=2」\nwhy"; the plain text and the quote
    // are also passed separately.
    val outgoing = if (quote.isNullOrBlank()) t else "引用：「$quote」\n$t"
    // The input, pending quote and chips are cleared only once the turn is certain to start.
    input.value = ""
    pendingQuote.value = null
    chipsVisible.value = false
    lastUserText.value = t
    // History comes from the messages already in the list, leaving out hidden and unfinished ones.
    startChatTurn(question, sid, chatHistory(messages.value, hiddenIds.value), outgoing, t, quote,
        sending, errorCode, streamText, failedSend, stopped, autoFollow, preferredAnswer)
}

/** 重试：隐藏失败的回复，把上一条提问（不再重复保存）重新交给 AI。 */
internal fun p10ChatScreenRetryLast(
    sending: MutableState<Boolean>,
    hasChatAi: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastUserText: MutableState<String>,
    q: MutableState<Question?>,
    session: MutableState<ChatSession?>,
    pendingQuote: MutableState<String?>,
    input: MutableState<String>,
    chipsVisible: MutableState<Boolean>,
    streamText: MutableState<String>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    preferredAnswer: MutableState<String>,
    quoteByMessage: MutableState<Map<String, String>>,
) {
    val question = q.value
    val sid = session.value?.id
    if (sending.value || question == null || sid == null) return
    // Hidden messages are dropped first, so replies hidden by earlier retries are ignored.
    val all = messages.value.filter { it.id !in hiddenIds.value }
    // For example, [u1, a1, u2, a2 failed] gives cut 2: a2 is hidden, u2 is resent, and u1 and a1
    // form the history. With no user message, nothing happens.
    val cut = all.indexOfLast { it.role == "user" }
    if (cut < 0) return
    val lastUser = all[cut]
    // Only non-user messages after the last question are hidden.
    hiddenIds.value = hiddenIds.value + all.drop(cut + 1).filter { it.role != "user" }.map { it.id }
    lastUserText.value = lastUser.content
    // Only quotes recorded in this screen's quoteByMessage are restored; otherwise the bare
    // content is resent.
    val quote = quoteByMessage.value[lastUser.id]
    val outgoing = if (quote.isNullOrBlank()) lastUser.content else "引用：「$quote」\n${lastUser.content}"
    // Hidden ids were already removed, so an empty set is passed. newUserText and quote are null
    // here, unlike in send.
    startChatTurn(question, sid, chatHistory(all.take(cut), emptySet()), outgoing, null, null,
        sending, errorCode, streamText, failedSend, stopped, autoFollow, preferredAnswer)
}

/** 停止生成：标记已停止，停掉本会话的聊天任务与节流器。 */
internal fun stopGenerating(
    stopped: MutableState<Boolean>,
    session: MutableState<ChatSession?>,
    pacer: MutableState<ChatStreamPacer?>,
) {
    // Marks the stop first; the observer above still handles the terminal snapshot and clears
    // sending.
    stopped.value = true
    // Uses the same "chat:" plus id key that the screen observes.
    session.value?.let { app.aiTasks.stop("chat:${it.id}") }
    // The pacer is cancelled but left in place; the observer's terminal branch clears it.
    pacer.value?.cancel()
}

/**
 * Invokes the composable lambda from P10ChatStreamItem on this item scope.
 */
@Composable
internal fun LazyItemScope.ChatStreamItem(streamText: MutableState<String>) = P10ChatStreamItem(streamText)(this)

/**
 * Forwards everything by position to P10ChatAiBubble and runs the returned lambda on this item
 * scope.
 */
@Composable
internal fun LazyItemScope.ChatFailedItem(
    chatTask: AiTaskSnapshot?,
    errorCode: MutableState<String?>,
    sending: MutableState<Boolean>,
    hasChatAi: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    hiddenIds: MutableState<Set<String>>,
    lastUserText: MutableState<String>,
    q: MutableState<Question?>,
    session: MutableState<ChatSession?>,
    pendingQuote: MutableState<String?>,
    input: MutableState<String>,
    chipsVisible: MutableState<Boolean>,
    streamText: MutableState<String>,
    failedSend: MutableState<Boolean>,
    stopped: MutableState<Boolean>,
    autoFollow: MutableState<Boolean>,
    preferredAnswer: MutableState<String>,
    quoteByMessage: MutableState<Map<String, String>>,
    nav: NavHostController,
) = P10ChatAiBubble(
    chatTask, errorCode, sending, hasChatAi, messages, hiddenIds, lastUserText, q, session, pendingQuote,
    input, chipsVisible, streamText, failedSend, stopped, autoFollow, preferredAnswer, quoteByMessage, nav,
)(this)

@Composable
internal fun ChatEmptyItem() = Hint("还没有消息，问问这道题哪里没懂吧")

@Composable
internal fun ChatCompressedItem() = Hint("较早的消息只保留最近 12 条交给 AI")

/** 聊天外观：气泡圆角、字号、头像、时间分隔、分段发送与配色；会话信息与设置页共用，改动写入设置。 */
@Composable
internal fun ChatLookControls(
    settings: SettingsStore,
    radius: MutableIntState = remember { mutableIntStateOf(settings.getChatBubbleRadius()) },
    font: MutableIntState = remember { mutableIntStateOf(settings.getChatFontSize()) },
    avatar: MutableIntState = remember { mutableIntStateOf(settings.getChatAvatarSize()) },
    showAvatar: MutableState<Boolean> = remember { mutableStateOf(settings.getChatShowAvatar()) },
    showTime: MutableState<Boolean> = remember { mutableStateOf(settings.getChatShowTime()) },
) {
    // Unlike the other controls, this flag has no parameter. It is always read here under
    // CHAT_SPLIT_SEND_KEY and defaults to true; callers that pass no holders get defaults built
    // from settings.
    val splitSend = remember { mutableStateOf(settings.getBool(CHAT_SPLIT_SEND_KEY, true)) }
    // True when a custom color JSON is stored.
    val hasColors = remember { mutableStateOf(settings.getChatColorsJson().isNotBlank()) }
    Text("气泡圆角 ${radius.intValue}")
    // The radius slider spans 4 to 32, and each change goes through ChatUiRadiusChange, which also
    // receives settings.
    Slider(radius.intValue.toFloat(), ChatUiRadiusChange(settings, radius), valueRange = 4f..32f)
    Text("字号 ${font.intValue}")
    // Font size spans 13 to 20.
    Slider(font.intValue.toFloat(), ChatUiFontChange(settings, font), valueRange = 13f..20f)
    Text("头像大小 ${avatar.intValue}")
    // Avatar size spans 28 to 48.
    Slider(avatar.intValue.toFloat(), ChatUiAvatarChange(settings, avatar), valueRange = 28f..48f)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("显示头像", Modifier.weight(1f)); Switch(showAvatar.value, ChatUiShowAvatarChange(settings, showAvatar))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("显示时间", Modifier.weight(1f)); Switch(showTime.value, ChatUiShowTimeChange(settings, showTime))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("分段发送", Modifier.weight(1f)); Switch(splitSend.value, ChatSplitSendHandler(settings, splitSend))
    }
    // The reset handler receives the current context and the hasColors holder.
    TextButton(ChatColorsReset(settings, LocalContext.current, hasColors)) { Text("配色恢复默认") }
}
