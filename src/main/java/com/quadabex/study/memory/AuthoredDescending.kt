/*
 * Orders memory cards by authored timestamp, newest first.
 */
package com.quadabex.study.memory

internal class AuthoredDescending : Comparator<MemoryCard> {
    override fun compare(a: MemoryCard, b: MemoryCard): Int = compareValues(b.authored, a.authored)
}
