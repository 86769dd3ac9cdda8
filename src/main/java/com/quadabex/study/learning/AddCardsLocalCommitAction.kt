/*
 * Passes the transactional card-adding step and the epoch to tasks.commitLocal and returns
 * whatever count that call yields.
 */
package com.quadabex.study.learning

internal class AddCardsLocalCommitAction(
    private val coordinator: LearningContentCoordinator,
    private val epoch: Long,
    private val source: LearningContentCoordinator.SourceContext,
    private val json: String,
    private val count: Int
) : () -> Int {
    override fun invoke(): Int = coordinator.tasks.commitLocal(epoch, AddCardsCommitAction(coordinator, source, json, count))
}
