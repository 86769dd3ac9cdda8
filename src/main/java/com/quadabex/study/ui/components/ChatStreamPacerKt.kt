@file:JvmName("ChatStreamPacerKt")

package com.quadabex.study.ui.components

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal const val CHAT_SPLIT_SEND_KEY = "chatSplitSend"

/**
 * Runs [request] with a callback that only queues deltas; a separate coroutine on [dispatcher]
 * hands them to [onDelta] in order.
 */
internal suspend fun <T> awaitChatDeltas(
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    onDelta: (String) -> Unit,
    request: (suspend (onDelta: (String) -> Unit) -> T),
): T = coroutineScope {
    // Unbounded, so trySend fails only after close, when request calls the callback after it
    // returns.
    val deltas = Channel<String>(Channel.UNLIMITED)
    launch(dispatcher) { for (delta in deltas) onDelta(delta) }
    try {
        request { delta ->
            check(deltas.trySend(delta).isSuccess)
        }
    } finally {
        // Ends the consumer loop once queued deltas are handed over; coroutineScope waits for it
        // before returning.
        deltas.close()
    }
}
