/*
 * Maps every input string to the literal "?", ignoring its content entirely.
 */
package com.quadabex.study.data

object MostCommonKpMark : (String) -> CharSequence {
    override fun invoke(it: String) = "?"
}
