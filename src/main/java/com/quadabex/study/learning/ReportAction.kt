/*
 * Wraps pool.report for one id as a function over the pool.
 */
package com.quadabex.study.learning

internal class ReportAction(
    private val id: String
) : (ContentPool) -> Unit {
    override fun invoke(pool: ContentPool) = pool.report(id)
}
