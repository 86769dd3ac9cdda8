/*
 * Runs the card-adding step inside the repository's aiTransaction and returns the count that
 * AddCardsTransactionAction reports as added.
 */
package com.quadabex.study.learning

internal class AddCardsCommitAction(
    private val coordinator: LearningContentCoordinator,
    private val source: LearningContentCoordinator.SourceContext,
    private val json: String,
    private val count: Int
) : () -> Int {
    override fun invoke(): Int = coordinator.repo.aiTransaction(
        AddCardsTransactionAction(source, coordinator, json, count)
    )
}
