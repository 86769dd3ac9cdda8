/*
 * Blends each new eight-float quad toward a running smoothed quad, with a factor chosen by how far
 * it moved, and holds back a large jump until the next frame confirms it. accept drives this by
 * updating quad, pendingJump, lastDiff, lastAlpha and lastOkAt. record fills 64-entry timing
 * windows that logStatsIfDue prints once tick reaches nextStatsAt. tick is never advanced here, so
 * callers must increment it for stats to appear.
 */
package com.quadabex.study.ui.components

import android.util.Log

/**
 * 文档四边形跟踪：按与当前平滑结果的帧差分档做指数平滑。
 *
 * 帧差 ≤ 0.006 → 系数 0.3；≤ 0.03 → 0.65；≤ 0.1 → 0.85。
 * 超过 0.1 时先检查 isQuadPlausible 与 areaSimilar，不通过则拒绝；
 * 通过后若与上次暂存的大跳相近（≤ 0.04）即直接采纳，
 * 否则暂存本帧并返回上一次的平滑结果。
 */
internal class DocQuadTracker {
    /** 上次暂存的单帧大跳；下一帧仍相近即采纳。 */
    private var pendingJump: FloatArray? = null
    /** 上次成功处理的帧时刻戳。 */
    @Volatile var lastOkAt = 0L
    /** 上次成功输出的帧时刻戳。 */
    var lastCommitAt = 0L
    /** 上次扫描的帧时刻戳。 */
    @Volatile var lastScanAt = 0L

    /** 已累计平滑结果；暂存大跳时返回它。 */
    private var quad: FloatArray? = null

    /** 上次对照帧差，加权前。 */
    var lastDiff = 0f
        private set

    /** 上次应用的平滑系数。 */
    var lastAlpha = 0f
        private set

    /** 已处理帧序号。 */
    var tick = 0L

    /** 累计拒绝次数。 */
    private var rejected = 0L

    /**
     * Counts frames held back as unconfirmed jumps; logged as jumpHeld.
     */
    private var pendingKeeps = 0L

    private val procSamples = ArrayList<Long>(64)
    private val gapSamples = ArrayList<Long>(64)
    private val ageSamples = ArrayList<Long>(64)
    private var nextStatsAt = 32L

    /** 与累计基线之差，用于就地跟踪判定。 */
    fun diff(next: FloatArray): Float {
        // Before any frame is accepted there is no baseline, so the difference is zero.
        val q = quad ?: return 0f
        return meanAbsDiff(q, next)
    }

    /** 返回平滑后的四边；暂存大跳时返回上一次结果，拒绝时返回 null。 */
    fun accept(next: FloatArray, now: Long): FloatArray? {
        val cur = quad
        val d = diff(next)
        lastDiff = d
        val alpha = when {
            cur == null -> {
                // The first frame becomes the baseline as is; copyOf(8) truncates or zero-pads to
                // eight values.
                quad = next.copyOf(8)
                pendingJump = null
                lastAlpha = 1f
                lastOkAt = now
                return quad
            }
            d <= 0.006f -> {
                pendingJump = null
                0.3f
            }
            d <= 0.03f -> {
                pendingJump = null
                0.65f
            }
            d <= 0.1f -> {
                pendingJump = null
                0.85f
            }
            else -> {
                // 四边形不合理或面积突变直接拒绝；
                // 连续大跳先做二次确认，通过后放行。
                if (!isQuadPlausible(next) || !areaSimilar(cur, next)) {
                    rejected++
                    lastAlpha = 0f
                    return null
                }
                // The held jump is consumed either way and is stored again only if this frame does
                // not confirm it.
                val p = pendingJump.also { pendingJump = null }
                // Written as a negated comparison so that a NaN difference also counts as
                // unconfirmed.
                if (p == null || !(meanAbsDiff(p, next) <= 0.04f)) {
                    // 单帧大跳先暂存，仍返上一帧，下一帧仍相近才采纳。
                    pendingJump = next.copyOf(8)
                    pendingKeeps++
                    lastAlpha = 0f
                    lastOkAt = now
                    return quad
                }
                1f
            }
        }
        lastAlpha = alpha
        val out = if (alpha >= 1f) {
            next.copyOf(8)
        } else {
            // Linear blend, e.g. cur 0.20, next 0.22, alpha 0.65 gives 0.20 + 0.02 × 0.65 = 0.213.
            FloatArray(8) { i -> cur!![i] + (next[i] - cur[i]) * alpha }
        }
        quad = out
        lastOkAt = now
        return quad
    }

    /** 计入观测值，用于批量统计。 */
    fun record(procMs: Long, gapMs: Long, ageMs: Long) {
        // Drops the oldest entry so each window holds at most 64 samples.
        if (procSamples.size >= 64) procSamples.removeAt(0)
        if (gapSamples.size >= 64) gapSamples.removeAt(0)
        if (ageSamples.size >= 64) ageSamples.removeAt(0)
        procSamples.add(procMs)
        // Non-positive gaps and negative ages are skipped, so the windows can differ in size; n
        // reports only the proc count.
        if (gapMs > 0) gapSamples.add(gapMs)
        if (ageMs >= 0) ageSamples.add(ageMs)
    }

    /** 批量打印累计统计，间隔到期输出。 */
    fun logStatsIfDue() {
        if (tick < nextStatsAt) return
        nextStatsAt = tick + 32
        if (procSamples.isEmpty()) return
        Log.i("CameraCapture",
            "STATS n=${procSamples.size} proc=${mean(procSamples)}ms/${p95(procSamples)}ms(p95) " +
                "age=${mean(ageSamples)}ms/${p95(ageSamples)}ms(p95) " +
                "gap=${mean(gapSamples)}ms/${p95(gapSamples)}ms(p95) " +
                "rejected=$rejected jumpHeld=$pendingKeeps")
    }
}
