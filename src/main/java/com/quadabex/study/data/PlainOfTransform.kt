/*
 * Wraps a match's group 1, or group 2 if group 1 is blank, in ⟨⟩ brackets.
 */
package com.quadabex.study.data

import kotlin.text.MatchResult

object PlainOfTransform : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence {
        val inner = it.groupValues[1].ifBlank { it.groupValues[2] }
        return "⟨$inner⟩"
    }
}
