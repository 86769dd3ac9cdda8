/*
 * Yields the same LIKE condition on m.cause_tags_json for any input.
 */
package com.quadabex.study.data

object RandomPracticeOr : (String) -> CharSequence {
    override fun invoke(it: String) = "m.cause_tags_json LIKE ?"
}
