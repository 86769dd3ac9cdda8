/*
 * Builds a task outcome from an accepted count, where zero yields the CONTENT_EMPTY code and a
 * no-new-content message.
 */
package com.quadabex.study.learning

import com.quadabex.study.ai.AiTaskOutcome

internal class OutcomeAction(
    private val accepted: Int
) : () -> AiTaskOutcome {
    override fun invoke() = AiTaskOutcome(
        accepted.toString(),
        if (accepted == 0) "CONTENT_EMPTY" else null,
        if (accepted == 0) "没有通过检查的新内容" else "已补充 ${accepted} 条"
    )
}
