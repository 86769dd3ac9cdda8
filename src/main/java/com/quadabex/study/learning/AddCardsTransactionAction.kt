/*
 * Adds generated cards to the pool, keeping only cards whose source questions are all still live
 * and unchanged, then persists the pool and returns the added count.
 */
package com.quadabex.study.learning

internal class AddCardsTransactionAction(
    private val source: LearningContentCoordinator.SourceContext,
    private val coordinator: LearningContentCoordinator,
    private val json: String,
    private val count: Int
) : () -> Int {
    override fun invoke(): Int {
        // Sources whose questions still exist, are not deleted and are unchanged since the request
        val sources = source.sources.filter { (id, updatedAt) ->
            val question = coordinator.repo.question(id)
            question != null && question.deletedAt == null && question.updatedAt == updatedAt
        }.keys
        val added = coordinator.pool.addCards(
            ContentCodec.generatedCards(json, source.topics, source.sources.keys, source.references, count)
                .filter { card -> card.sourceIds.all { id -> id in sources } }
        )
        coordinator.persistLocked()
        return added
    }
}
