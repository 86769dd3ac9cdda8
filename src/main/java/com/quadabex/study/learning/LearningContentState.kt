/*
 * Immutable snapshot of learning content for display, combining the pool, batch status and flags,
 * with counts derived directly from the pool.
 */
package com.quadabex.study.learning

data class LearningContentState(
    val ready: Boolean = false,
    val pool: PoolSnapshot = PoolSnapshot(),
    val cardStatus: ContentBatchStatus = ContentBatchStatus(),
    val autoCards: Boolean = true,
    val quiet: Boolean = false,
    val storageError: String? = null
) {
    val remainingCards: Int get() = pool.cards.size
    val unreadCards: Int get() = pool.unreadCards
    val active: Boolean get() = cardStatus.active
    /**
     * Returns only slots whose owner matches, ordered by index, or an empty list when none match.
     */
    fun slots(owner: String): List<ContentSlot> =
        pool.slots.filter { it.owner == owner }.sortedBy { it.index }
}
