/*
 * Wraps pool.release for one owner as a function over the pool.
 */
package com.quadabex.study.learning

internal class ReleaseAction(
    private val owner: String
) : (ContentPool) -> Unit {
    override fun invoke(pool: ContentPool) = pool.release(owner)
}
