/*
 * Immutable copy of pooled cards, slots and seen card ids.
 */
package com.quadabex.study.learning

data class PoolSnapshot(
    val cards: List<KnowledgeCard> = emptyList(),
    val slots: List<ContentSlot> = emptyList(),
    val seenCards: Set<String> = emptySet()
) {
    /**
     * Counts every card plus each slot with a hidden answer.
     */
    val unreadCards: Int get() = cards.size + slots.count { !it.answerShown }
}
