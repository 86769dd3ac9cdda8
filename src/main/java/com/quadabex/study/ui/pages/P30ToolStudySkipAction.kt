/*
 * Completes the pending decision with an empty set, the same result as confirming with nothing
 * ticked.
 */
package com.quadabex.study.ui.pages

internal class P30ToolStudySkipAction(
    private val toolStudy: PendingToolStudy
) : () -> Unit {
    override fun invoke() {
        toolStudy.decision.complete(emptySet())
    }
}
