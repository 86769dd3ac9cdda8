/*
 * Applies a block to the pool, persists the pool, then returns the block's result to the caller.
 */
package com.quadabex.study.learning

internal class MutateResultAction(
    private val block: ContentPool.() -> Any?,
    private val coordinator: LearningContentCoordinator
) : () -> Any? {
    override fun invoke(): Any? {
        val result = coordinator.pool.block()
        coordinator.persistLocked()
        return result
    }
}
