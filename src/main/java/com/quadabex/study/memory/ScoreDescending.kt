/*
 * Orders ranked results by score, highest first.
 */
package com.quadabex.study.memory

private class ScoreDescending : Comparator<Ranked> {
    override fun compare(a: Ranked, b: Ranked): Int = compareValues(b.score, a.score)
}
