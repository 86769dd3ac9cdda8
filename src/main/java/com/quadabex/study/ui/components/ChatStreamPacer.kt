package com.quadabex.study.ui.components

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Paces how fast streamed chat text is revealed. Every delta is appended immediately;
 * this class only decides when [onText] receives a longer prefix of the accumulated text.
 */
internal class ChatStreamPacer(
    private val scope: CoroutineScope,
    private val enabled: () -> Boolean,
    private val onText: (String) -> Unit,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    private val raw = StringBuilder()
    private var pump: Job? = null
    private var drain: Job? = null
    private var emitted = 0
    private var closed = false
    private var cancelled = false

    val accumulated: String
        get() = raw.toString()

    fun push(delta: String) {
        if (closed || delta.isEmpty()) return
        raw.append(delta)
        if (!enabled()) {
            // Keeps emitted in step so turning pacing back on doesn't replay text already shown.
            emitted = raw.length
            onText(raw.toString())
        } else {
            startPump()
        }
    }

    /** Stops accepting deltas and reveals everything already received. */
    fun flush(): Job {
        // Repeat calls return the same drain job; if a pump is already running, that pump becomes
        // the drain.
        drain?.let { return it }
        closed = true
        return startPump().also { drain = it }
    }

    fun cancel() {
        closed = true
        cancelled = true
        pump?.cancel()
        drain?.cancel()
    }

    private fun startPump(): Job {
        pump?.let { return it }
        // pump is assigned before start(): with an immediate dispatcher the body can finish inside
        // start(), and its finally must clear this job rather than be overwritten by it
        // afterwards.
        return scope.launch(dispatcher, CoroutineStart.LAZY) {
            try {
                while (!cancelled && emitted < raw.length) {
                    delay(FrameMillis)
                    if (cancelled || emitted >= raw.length) break
                    // At most 24 frames (~400ms) of visible lag; bursts get proportionally bigger chunks.
                    var next = if (enabled()) {
                        // Ceiling division: 100 pending chars reveal 5 per frame, while 1 pending
                        // char still reveals 1.
                        emitted + ((raw.length - emitted + MaxLagFrames - 1) / MaxLagFrames)
                    } else {
                        raw.length
                    }
                    // Never reveal a UTF-16 surrogate half; combining marks may still split.
                    if (next < raw.length && raw[next - 1].isHighSurrogate() && raw[next].isLowSurrogate()) next++
                    // Hold back a trailing high surrogate until its low half arrives.
                    if (!closed && next == raw.length && raw[next - 1].isHighSurrogate()) next--
                    if (next == emitted) break
                    emitted = next
                    onText(raw.substring(0, emitted))
                }
            } finally {
                // Lets the next push or flush start a fresh pump.
                pump = null
            }
        }.also { pump = it; it.start() }
    }

    private companion object {
        const val MaxLagFrames = 24
        const val FrameMillis = 16L
    }
}
