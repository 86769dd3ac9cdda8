/*
 * Saves an empty pool snapshot as the inventory draft for the epoch, and check throws
 * IllegalStateException if saveDraft returns false.
 */
package com.quadabex.study.learning

internal class SaveInventoryDraftAction(
    private val coordinator: LearningContentCoordinator,
    private val epoch: Long
) : () -> Unit {
    override fun invoke() {
        check(coordinator.tasks.saveDraft("learning-content:inventory", ContentCodec.encode(PoolSnapshot()), epoch))
    }
}
