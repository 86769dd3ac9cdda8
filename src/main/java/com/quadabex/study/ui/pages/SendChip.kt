/*
 * Callable action tied to one chip's text. When invoked, it writes the chip into the input state
 * and then calls sendText with that text and the chat state it holds. The object keeps
 * MutableState holders rather than plain values, so it can be created early and still read current
 * values when tapped. The sending flag stops a new send from starting while one is already in
 * progress.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.quadabex.study.companion.PersonaCard
import com.quadabex.study.data.ChatMessage
import com.quadabex.study.review.StudyCitation

import kotlin.jvm.functions.Function0

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 把 chip 文本放进输入框并发送；正在发送时不做任何事。 */
internal class SendChip(
    private val chip: String,
    private val sending: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val retrievalBusy: MutableState<Boolean>,
    private val pendingStudy: MutableState<PendingStudyTurn?>,
    private val debugFakeArmed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val streamText: MutableState<String?>,
    private val errorCode: MutableState<String?>,
    private val failedSend: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val autoFollow: MutableState<Boolean>,
    private val context: Context,
    private val sendJob: MutableState<Job?>,
    private val hasCompanionAi: MutableState<Boolean>,
    private val sessionId: MutableState<String?>,
    private val pendingQuote: MutableState<String?>,
    private val messages: MutableState<List<ChatMessage>>,
    private val hiddenIds: MutableState<Set<String>>,
    private val lastUserText: MutableState<String?>,
    private val persona: MutableState<PersonaCard?>,
    private val lastCitations: MutableState<List<StudyCitation>>,
    private val composerCitations: MutableState<List<StudyCitation>>,
    private val selectedCitations: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // Returning before input is touched means a tap during a send leaves whatever the user has
        // typed unchanged.
        if (sending.value) return
        // Input is set first so the composer shows the chip text before sending. The chip is also
        // passed explicitly as sendText's last argument.
        input.value = chip
        // Arguments are matched to sendText's parameters by position, so their order must follow
        // that function's declaration exactly.
        sendText(
            sending,
            retrievalBusy,
            pendingStudy,
            debugFakeArmed,
            input,
            scope,
            streamText,
            errorCode,
            failedSend,
            stopped,
            autoFollow,
            context,
            sendJob,
            hasCompanionAi,
            sessionId,
            pendingQuote,
            messages,
            hiddenIds,
            lastUserText,
            persona,
            lastCitations,
            composerCitations,
            selectedCitations,
            chip
        )
    }
}
