/*
 * Keeps per-kind refill state: kinds with a batch in flight, kinds blocked after failure, and the
 * stock recorded at the last granted low-stock request. A successful request marks the kind
 * pending, so finished or block must follow before another request can pass; resume or an explicit
 * retry lifts a block.
 */
package com.quadabex.study.learning

// Decides when a content kind may start another refill batch
class RefillGate {
    private val pending = mutableSetOf<ContentKind>()
    private val blocked = mutableSetOf<ContentKind>()
    private val lastStock = mutableMapOf<ContentKind, Int>()

    fun request(kind: ContentKind, remaining: Int, explicitRetry: Boolean = false): Boolean {
        if (kind in pending) return false
        if (explicitRetry) blocked.remove(kind)
        if (kind in blocked) return false
        if (!explicitRetry && remaining >= kind.threshold) return false
        // Without a retry, stock must have dropped below the recorded level: with threshold 10 and
        // last 4, remaining 4 is refused and 3 is granted.
        if (!explicitRetry && lastStock[kind]?.let { remaining >= it } == true) return false
        pending.add(kind)
        lastStock[kind] = remaining
        return true
    }

    fun finished(kind: ContentKind, success: Boolean) {
        pending.remove(kind)
        if (!success) blocked.add(kind)
    }

    fun block(kind: ContentKind) {
        pending.remove(kind)
        blocked.add(kind)
    }

    fun resume(kind: ContentKind) {
        blocked.remove(kind)
        lastStock.remove(kind)
    }

    fun observeStock(kind: ContentKind, remaining: Int) {
        // Reaching the threshold clears the record so a later drop starts fresh.
        if (remaining >= kind.threshold) lastStock.remove(kind) else lastStock[kind] = remaining
    }
}
