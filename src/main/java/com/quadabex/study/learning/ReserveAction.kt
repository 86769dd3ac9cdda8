package com.quadabex.study.learning

internal class ReserveAction(
    private val owner: String,
    private val exclusion: ContentExclusion,
    private val coordinator: LearningContentCoordinator
) : (ContentPool) -> Unit {
    override fun invoke(pool: ContentPool) {
        // Source ids referenced by the pool whose questions still exist and are not deleted
        val current = (pool.snapshot().cards.flatMap { card -> card.sourceIds } +
            pool.snapshot().slots.flatMap { slot -> slot.card.sourceIds })
            .toSet()
            .filterTo(linkedSetOf()) { id -> coordinator.repo.question(id)?.deletedAt == null && coordinator.repo.question(id) != null }
        // Pruning runs first, so reserve works on a pool with dropped or deleted-question sources
        // already removed.
        pool.removeInvalidSources(current)
        pool.reserve(owner, exclusion)
    }
}
