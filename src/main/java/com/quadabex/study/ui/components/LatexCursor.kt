/*
 * Tracks a read position in a LaTeX string; peek returns null once past the end.
 */
package com.quadabex.study.ui.components

internal class LatexCursor(val s: String) {
    var i = 0

    fun peek(): Char? {
        return if (i < s.length) s[i] else null
    }

    fun skipSpaces() {
        i = skipLatexSpacing(s, i)
    }
}
