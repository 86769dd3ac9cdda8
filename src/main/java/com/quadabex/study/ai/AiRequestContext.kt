/*
 * Holds the cancellation flag and the hooks for one AI request, and exposes it to coroutines
 * through a thread-local context element. Callers register closers for open resources. The first
 * cancel removes every closer, runs each on a daemon pool and wakes foreground waiters.
 * awaitForeground polls a gate shared by all instances until the foreground check passes or the
 * request is cancelled, and it reports the waiting state through onWaiting.
 */
package com.quadabex.study.ai

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement

class AiRequestContext(
    private val onWaiting: (Boolean) -> Unit = {},
    val onAttempt: () -> Unit = {}
) {
    @Volatile var lowPriority = false
    val receivedText = AtomicBoolean()
    @Volatile var beforeSend: () -> Unit = {}
    var readArtifact: (String) -> String? = { null }
    var writeArtifact: (String, String) -> Unit = { _, _ -> }
    var recordPartial: (String, String) -> Unit = { _, _ -> }
    var clearArtifacts: (String) -> Unit = {}
    // By default the write runs only while the request is active; otherwise checkActive throws
    // first.
    var commitLocalWrite: (() -> Unit) -> Unit = { write -> checkActive(); write() }
    private val cancelled = AtomicBoolean()
    private val closers = ConcurrentHashMap<Any, () -> Unit>()

    val active: Boolean get() = !cancelled.get()

    fun checkActive() {
        if (!active) throw CancellationException("AI task stopped")
    }

    fun register(key: Any, close: () -> Unit) {
        checkActive()
        closers[key] = close
        // A cancel may have raced the registration; close it here if so.
        if (!active) closers.remove(key)?.let { disconnects.execute { it() } }
        checkActive()
    }

    fun unregister(key: Any) { closers.remove(key) }

    fun cancel() {
        // compareAndSet lets only the first cancel run closers, and later calls return at once.
        if (!cancelled.compareAndSet(false, true)) return
        // Removing each key before closing means that a closer which is also taken by register's
        // race path runs once.
        val snapshot = closers.keys.toList().mapNotNull { closers.remove(it) }
        snapshot.forEach { close -> disconnects.execute { runCatching { close() } } }
        wakeWaiters()
    }

    fun awaitForeground(foreground: () -> Boolean) {
        checkActive()
        var marked = false
        try {
            while (active && !foreground()) {
                if (!marked) { marked = true; onWaiting(true) }
                // Rechecking under the lock narrows the gap with wakeWaiters, and the 100 ms
                // timeout catches foreground changes that nothing signals.
                synchronized(gate) { if (active && !foreground()) gate.wait(100) }
            }
            checkActive()
        } finally {
            // After a cancel this is skipped, so the last reported waiting state stays true.
            if (marked && active) onWaiting(false)
        }
    }

    fun element(): ThreadContextElement<AiRequestContext> = local.asContextElement(this)

    companion object {
        // Because the gate is shared, wakeWaiters wakes waiters of every request.
        private val gate = Object()
        private val disconnects: ExecutorService = Executors.newCachedThreadPool { job -> Thread(job, "ai-disconnect").apply { isDaemon = true } }
        private val local = ThreadLocal<AiRequestContext>()
        fun current(): AiRequestContext? = local.get()
        fun wakeWaiters() { synchronized(gate) { gate.notifyAll() } }
    }
}
