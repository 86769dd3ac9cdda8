/*
 * Passes a chat string through unchanged, returning exactly the same input.
 */
package com.quadabex.study.data

object DecodeChat : (String) -> String {
    override fun invoke(it: String) = it
}
