/*
 * Wraps pool.reveal for one owner and index as a function over the pool.
 */
package com.quadabex.study.learning

internal class RevealAction(
    private val owner: String,
    private val index: Int
) : (ContentPool) -> Unit {
    override fun invoke(pool: ContentPool) = pool.reveal(owner, index)
}
