/*
 * Caps how many AI tasks run at once, using a fair lock whose waiters recheck at least every 100
 * ms. withPermit waits until a slot is free, the ready check passes and, for low-priority calls,
 * no normal caller is queued. It then runs the task outside the lock and frees the slot
 * afterwards. Limits are clamped, so 0 becomes 1 and 100 becomes 64.
 */
package com.quadabex.study.ai

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AiRequestLimiter(initialLimit: Int = DEFAULT_LIMIT) {
    private val lock = ReentrantLock(true)
    private val changed = lock.newCondition()
    private var active = 0
    private var normalWaiters = 0
    private var currentLimit = initialLimit.coerceIn(1, MAX_LIMIT)

    var limit: Int
        get() = lock.withLock { currentLimit }
        set(value) = lock.withLock { currentLimit = value.coerceIn(1, MAX_LIMIT); changed.signalAll() }

    fun wakeWaiters() { lock.withLock { changed.signalAll() } }

    fun <T> withPermit(valid: () -> Boolean = { true }, ready: () -> Boolean = { true }, lowPriority: Boolean = false, task: () -> T): T? {
        lock.withLock {
            // A normal caller is counted before it waits, so queued low-priority calls yield to
            // it.
            if (!lowPriority) normalWaiters++
            try {
                // Low-priority requests also yield while normal requests are waiting.
                while (valid() && (active >= limit || !ready() || lowPriority && normalWaiters > 0)) changed.await(100, TimeUnit.MILLISECONDS)
                if (!valid()) return null
                active++
            } finally {
                if (!lowPriority) normalWaiters--
                changed.signalAll()
            }
        }
        try {
            // If valid turns false after the permit is taken, the call returns null without
            // running the task.
            return if (valid()) task() else null
        } finally {
            lock.withLock { active--; changed.signalAll() }
        }
    }

    companion object {
        const val DEFAULT_LIMIT = 20
        const val MAX_LIMIT = 64
    }
}
