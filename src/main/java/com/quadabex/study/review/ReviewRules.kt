/*
 * Pure functions that turn a recall attempt into a stored decision and judge auto-acceptance from
 * similarity, overlap and coverage scores. literalOverlap gives a 0..1 bigram score on the same
 * scale that accepts tests against 0.80.
 */
package com.quadabex.study.review

import java.util.Locale

/** 回忆复习的判定 + 自动通过规则。全部是纯函数。 */
object ReviewRules {

    /**
     * 根据当前会话状态与本次(系统判定)对错,决定落库状态。
     * - 已完成:统一返回已完成态。
     * - 对:返回答对。
     * - 错:已在提示后重试状态再错 → 错误;否则 → 需提示。
     */
    fun decide(state: String, correct: Boolean): AttemptDecision = when {
        // "completed" is checked first, so even a correct answer on a finished session yields
        // ALREADY_COMPLETED.
        state == "completed" -> AttemptDecision.ALREADY_COMPLETED
        correct -> AttemptDecision.CORRECT
        // Only "retry_after_hint" turns a wrong answer into WRONG; any other state, including
        // unknown strings, gives HINT.
        state == "retry_after_hint" -> AttemptDecision.WRONG
        else -> AttemptDecision.HINT
    }

    /** 归一化后的字符 bigram 集合(中文按字、英文按 2 字符)。 */
    private fun grams(s: String): Set<String> {
        // Spaces and punctuation are dropped first, so "A b!" becomes "ab".
        val clean = s.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)
        if (clean.isEmpty()) return emptySet()
        if (clean.length < 2) return setOf(clean)
        return clean.windowed(2).toSet()
    }

    /**
     * 字面重合度 = |G(a) ∩ G(b)| / min(|G(a)|, |G(b)|)。
     * 任一方为空时返回 0。
     */
    fun literalOverlap(a: String, b: String): Double {
        val gf = grams(a)
        val ga = grams(b)
        if (gf.isEmpty() || ga.isEmpty()) return 0.0
        val inter = gf.intersect(ga).size.toDouble()
        // Dividing by the smaller set lets a contained short answer score 1.0, e.g. "abc" {ab,bc}
        // vs "abcd" {ab,bc,cd} gives 2/2.
        return inter / minOf(gf.size, ga.size).toDouble()
    }

    /**
     * 自动通过:
     * similarity ∈ [0.60, 0.90]  且  literalOverlap < 0.80  且  coverage >= 1.0
     */
    fun accepts(similarity: Double, overlap: Double, coverage: Double): Boolean {
        if (similarity.isNaN() || similarity.isInfinite()) return false
        // Similarity bounds are inclusive but overlap must stay strictly below 0.80, so overlap
        // 0.80 fails.
        return similarity >= 0.60 && similarity <= 0.90 && overlap < 0.80 && coverage >= 1.0
    }
}
