/*
 * Orders cards by the sum of importance and emotion, largest sum first.
 */
package com.quadabex.study.memory

internal class ImportanceEmotionDescending : Comparator<MemoryCard> {
    override fun compare(a: MemoryCard, b: MemoryCard): Int =
        compareValues((b.importance + b.emotion), (a.importance + a.emotion))
}
