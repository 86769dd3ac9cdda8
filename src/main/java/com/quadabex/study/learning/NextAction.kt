/*
 * Wraps pool.next for one owner, index and exclusion as a function value that returns its Boolean.
 */
package com.quadabex.study.learning

internal class NextAction(
    private val owner: String,
    private val index: Int,
    private val exclusion: ContentExclusion
) : (ContentPool) -> Boolean {
    override fun invoke(pool: ContentPool) = pool.next(owner, index, exclusion)
}
