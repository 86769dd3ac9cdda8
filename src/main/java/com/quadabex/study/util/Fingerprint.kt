/*
 * Detects near-duplicate text. Text is normalized by lowercasing and stripping whitespace and
 * punctuation, then reduced to a 64-bit SimHash over 3-character shingles. Two hashes count as
 * similar when they differ in only a few bits.
 */
package com.quadabex.study.util

/**
 * 文本指纹：
 * 归一化 → 3-gram SimHash（64 位）→ 汉明距离判相似。
 */
object Fingerprint {

    fun normalize(text: String): String =
        text.lowercase().replace(Regex("[\\s\\p{Punct}，。；：、！？（）【】《》“”‘’—…·]"), "")

    fun simHash(text: String): Long {
        val t = normalize(text)
        if (t.isEmpty()) return 0L
        val v = IntArray(64)
        // For example, "abcde" gives abc, bcd and cde. Text of three characters or fewer becomes
        // one gram.
        val grams = if (t.length <= 3) listOf(t) else (0..t.length - 3).map { t.substring(it, it + 3) }
        for (g in grams) {
            var h = 1125899906842597L
            for (ch in g) {
                h = h * 31 + ch.code
            }
            // Each gram votes +1 or −1 on every bit position of its hash.
            for (i in 0 until 64) {
                val bit = ((h ushr i) and 1L) == 1L
                if (bit) v[i]++ else v[i]--
            }
        }
        var out = 0L
        // An output bit is set only where the vote is positive, so a tie leaves it 0.
        for (i in 0 until 64) if (v[i] > 0) out = out or (1L shl i)
        return out
    }

    fun hamming(a: Long, b: Long): Int = (a xor b).countOneBits()

    /** 两段文本是否"近重复"：归一化后长度比在 0.8–1.25 之间，且 SimHash 汉明距离 ≤ 3 */
    fun similar(a: String, b: String): Boolean {
        val na = normalize(a)
        val nb = normalize(b)
        if (na.isEmpty() || nb.isEmpty()) return false
        val ratio = na.length.toDouble() / nb.length
        if (ratio !in 0.8..1.25) return false
        return hamming(simHash(na), simHash(nb)) <= 3
    }
}
