/*
 * Builds the companion chat list inside a LazyListScope. It first emits optional keyed header
 * items: citations, the in-progress streaming reply, a failed-send block and a safety notice. It
 * then emits every visible message, newest first. State is read through MutableState delegates, so
 * each invoke sees current values. Writes from callbacks (rollback, dismissing the notice, opening
 * a message sheet) land in the caller's state and trigger recomposition.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.review.StudyCitation
import com.quadabex.study.ui.components.ChatBubble
import kotlinx.coroutines.Job

private class CompanionLazyListContent(
    private val visibleMessages: List<ChatMessage>,
    private val lastCitationsDelegate: MutableState<List<StudyCitation>>,
    private val nav: androidx.navigation.NavHostController,
    private val sendingDelegate: MutableState<Boolean>,
    private val streamTextDelegate: MutableState<String>,
    private val personaDelegate: MutableState<com.quadabex.study.companion.PersonaCard>,
    private val failedSendDelegate: MutableState<Boolean>,
    private val errorCodeDelegate: MutableState<String?>,
    private val chatTask: com.quadabex.study.ai.AiTaskSnapshot,
    private val hasCompanionAiDelegate: MutableState<Boolean?>,
    private val messagesDelegate: MutableState<List<ChatMessage>>,
    private val hiddenIdsDelegate: MutableState<Set<String>>,
    private val lastUserTextDelegate: MutableState<String>,
    private val retrievalBusyDelegate: MutableState<Boolean>,
    private val pendingStudyDelegate: MutableState<PendingStudyTurn?>,
    private val debugFakeArmedDelegate: MutableState<Boolean>,
    private val inputDelegate: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val stoppedDelegate: MutableState<Boolean>,
    private val autoFollowDelegate: MutableState<Boolean>,
    private val context: android.content.Context,
    private val sendJobDelegate: MutableState<Job?>,
    private val sessionIdDelegate: MutableState<String?>,
    private val pendingQuoteDelegate: MutableState<String>,
    private val composerCitationsDelegate: MutableState<List<StudyCitation>>,
    private val selectedCitationsDelegate: MutableState<Set<String>>,
    private val quoteByMessageDelegate: MutableState<Map<String, String>>,
    private val safetyFlagDelegate: MutableState<Boolean>,
    private val safetyDismissedDelegate: MutableState<Boolean>,
    private val chatStyle: com.quadabex.study.ui.components.ChatStyle,
    private val sheetForDelegate: MutableState<ChatMessage?>,
) : (LazyListScope) -> Unit {
    // Delegates are read when invoke runs; the `var` ones are also written from item callbacks,
    // and those writes go back into the shared MutableState objects passed in.
    private val lastCitations by lastCitationsDelegate
    private val sending by sendingDelegate
    private var streamText by streamTextDelegate
    private val persona by personaDelegate
    private var failedSend by failedSendDelegate
    private var errorCode by errorCodeDelegate
    private val hasCompanionAi by hasCompanionAiDelegate
    private var messages by messagesDelegate
    private val hiddenIds by hiddenIdsDelegate
    private val lastUserText by lastUserTextDelegate
    private val pendingStudy by pendingStudyDelegate
    private val debugFakeArmed by debugFakeArmedDelegate
    private var input by inputDelegate
    private val stopped by stoppedDelegate
    private val autoFollow by autoFollowDelegate
    private val sessionId by sessionIdDelegate
    private val pendingQuote by pendingQuoteDelegate
    private val composerCitations by composerCitationsDelegate
    private val selectedCitations by selectedCitationsDelegate
    private val quoteByMessage by quoteByMessageDelegate
    private val safetyFlag by safetyFlagDelegate
    private var safetyDismissed by safetyDismissedDelegate
    private var sheetFor by sheetForDelegate

    // Emission order fixes the list order: citations, stream, failed, safety, then messages. Each
    // header appears only when its condition holds on this pass.
    override fun invoke(lazyListScope: LazyListScope) {
        if (lastCitations.isNotEmpty()) {
            lazyListScope.item("citations") {
                CompanionCitationsPanel(
                    citations = lastCitations,
                    onOpen = { nav.navigate(Routes.reviewDetail(it)) },
                )
            }
        }
        // Shows the partial reply in streamText only while a send is in progress; the item
        // disappears once sending turns false.
        if (sending) {
            lazyListScope.item("stream") {
                CompanionStreamingBubble(
                    text = streamText,
                    personaName = persona.name,
                )
            }
        }
        // The block needs failedSend, a non-null errorCode and no active send. The `errorCode!!`
        // below depends on this check. The settings button is offered only when hasCompanionAi is
        // exactly false; null hides it.
        if (failedSend && errorCode != null && !sending) {
            lazyListScope.item("failed") {
                // Retry passes the current values to sendMessage. Rollback trims messages to the
                // visible set, puts lastUserText back into the input, and clears the failure flag,
                // error code and stream text.
                CompanionFailedSendBlock(
                    error = UserFacingError(
                        code = errorCode!!,
                        title = chatTask.error,
                        message = chatTask.message,
                        suggestion = chatTask.suggestion,
                    ),
                    canOpenSettings = hasCompanionAi == false,
                    onOpenSettings = {
                        nav.navigateTopLevel(Destinations.SETTINGS)
                    },
                    onRetry = { sendMessage(scope, context, messages, hiddenIds, input, streamText, failedSend, stopped, errorCode, autoFollow, sessionId, pendingQuote, pendingStudy, debugFakeArmed, lastCitations, composerCitations, selectedCitations, sending, persona, quoteByMessage, lastUserText) },
                    onRollback = {
                        messages = CompanionHiddenTurns.visibleMessages(messages, hiddenIds)
                        input = lastUserText
                        failedSend = false
                        errorCode = null
                        streamText = ""
                    },
                )
            }
        }
        // The button below sets safetyDismissed to true, which drops this item on the next
        // composition. The card stays dismissed even while safetyFlag remains set.
        if (safetyFlag == true && !safetyDismissed) {
            lazyListScope.item("safety") {
                androidx.compose.material3.Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = androidx.compose.material3.CardDefaults.cardColors(
                        containerColor = androidx.compose.material3.MaterialTheme.colorScheme.errorContainer,
                        contentColor = androidx.compose.material3.MaterialTheme.colorScheme.onErrorContainer,
                    ),
                ) {
                    androidx.compose.foundation.layout.Column(modifier = Modifier.padding(androidx.compose.foundation.layout.PaddingValues(12.dp))) {
                        androidx.compose.material3.Text(
                            text = "这段话涉及安全风险信号",
                            style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(2.dp))
                        androidx.compose.material3.Text(
                            text = "已跳过企业 AI，仅保存本地记录。若有急迫安全风险，请联系值班老师或监护人。",
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        )
                        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            // The weighted spacer takes the free width, pushing the button to the
                            // end of the row.
                            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                            androidx.compose.material3.TextButton(onClick = { safetyDismissed = true }) { androidx.compose.material3.Text("知道了") }
                        }
                    }
                }
            }
        }
        // 反序：最新一条为第 0 项
        val reversed = visibleMessages.asReversed()
        // Keys are message ids, so ids must be unique within the list; Compose rejects duplicate
        // keys. They must also differ from the header keys such as "citations".
        lazyListScope.itemsIndexed(
            items = reversed,
            key = { _, m -> m.id },
        ) { index, m ->
            // 该消息在 visibleMessages 中的下标；取其前一条（更早）的时间
            val original = visibleMessages.size - 1 - index
            // Maps the reversed index back to the original order. For example, with 5 messages,
            // index 0 gives original 4 and compares against message 3's time. Index 4 gives
            // original 0, so the oldest message gets a null previous time.
            val prevAt = if (original > 0) visibleMessages[original - 1].createdAt else null
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                // The divider is drawn above a message only when the style allows times and
                // chatNeedsTimeDivider accepts this pair of times.
                if (chatStyle.showTime && com.quadabex.study.ui.components.chatNeedsTimeDivider(prevAt, m.createdAt)) {
                    com.quadabex.study.ui.components.ChatTimeDivider(com.quadabex.study.ui.components.chatTimeText(m.createdAt))
                }
                // Arguments are passed positionally: content, whether the role is "user", the
                // avatar label ("我" for the user, otherwise at most the first two characters of
                // the persona name), and the quote stored for this message id.
                ChatBubble(
                    m.content,
                    m.role == "user",
                    if (m.role == "user") "我" else persona.name.take(2),
                    null,
                    quoteByMessage[m.id],
                    false,
                    false,
                    remember(m) {
                        {
                            // remember(m) reuses this lambda while the message is unchanged.
                            // Tapping stores the message in sheetFor for the caller to act on.
                            sheetFor = m
                        }
                    },
                )
            }
        }
    }
}
