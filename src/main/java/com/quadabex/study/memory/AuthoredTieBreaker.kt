/*
 * Wraps another comparator of ranked results. When that comparator reports a tie, the card
 * authored later comes first.
 */
package com.quadabex.study.memory

private class AuthoredTieBreaker(private val previous: Comparator<Ranked>) : Comparator<Ranked> {
    override fun compare(a: Ranked, b: Ranked): Int {
        val first = previous.compare(a, b)
        return if (first != 0) {
            first
        } else {
            compareValues(b.card.authored, a.card.authored)
        }
    }
}
