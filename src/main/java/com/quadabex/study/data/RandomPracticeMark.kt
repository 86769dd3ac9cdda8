/*
 * Turns each input string into "?", discarding the input text completely.
 */
package com.quadabex.study.data

object RandomPracticeMark : (String) -> CharSequence {
    override fun invoke(it: String) = "?"
}
