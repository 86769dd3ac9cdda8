/*
 * Breaks ties left by another comparator by putting the higher cosine first. A missing cosine
 * counts as -1.0, so it sorts after real values.
 */
package com.quadabex.study.memory

private class CosineDescending(private val previous: Comparator<Ranked>) : Comparator<Ranked> {
    override fun compare(a: Ranked, b: Ranked): Int {
        val first = previous.compare(a, b)
        return if (first != 0) {
            first
        } else {
            compareValues((b.cosine ?: -1.0), (a.cosine ?: -1.0))
        }
    }
}
