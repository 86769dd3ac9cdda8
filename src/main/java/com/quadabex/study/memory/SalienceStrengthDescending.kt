/*
 * Orders cards by salience times effective strength at the given time, largest first. Idle time is
 * converted from milliseconds to days (8.64E7 per day) and clamped at zero, so a last access later
 * than that time counts as zero days.
 */
package com.quadabex.study.memory

internal class SalienceStrengthDescending(private val time: Long) : Comparator<MemoryCard> {
    override fun compare(a: MemoryCard, b: MemoryCard): Int =
        compareValues(
            b.salience * PalaceAlgorithms.effectiveStrength(
                b.strength,
                (time - b.lastAccess).coerceAtLeast(0L) / 8.64E7,
                b.stability,
            ),
            a.salience * PalaceAlgorithms.effectiveStrength(
                a.strength,
                (time - a.lastAccess).coerceAtLeast(0L) / 8.64E7,
                a.stability,
            ),
        )
}
