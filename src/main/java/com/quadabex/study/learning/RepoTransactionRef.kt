/*
 * Adapts a Repo's aiTransaction into a function value that runs an outcome-producing block and
 * returns its outcome.
 */
package com.quadabex.study.learning

import com.quadabex.study.ai.AiTaskOutcome
import com.quadabex.study.data.Repo

internal class RepoTransactionRef(
    private val receiver: Repo
) : (() -> AiTaskOutcome) -> AiTaskOutcome {
    override fun invoke(block: () -> AiTaskOutcome) = receiver.aiTransaction(block)
}
