/*
 * Keeps a bounded queue of unique knowledge cards and deals up to four of them at a time into
 * numbered slots for a single owner. Cards come in through addCards, move into slots through
 * reserve or next, and go back to the front of the queue when released unread. The queue, the
 * slots and the set of seen question fingerprints live together and round-trip through
 * PoolSnapshot. Callers need reserve before reveal, and reveal before next will replace a slot.
 */
package com.quadabex.study.learning

import java.security.MessageDigest

class ContentPool(initial: PoolSnapshot = PoolSnapshot()) {
    /**
     * Snapshot entries that fail KnowledgeCardRules are dropped on load, but seenCards is copied
     * unfiltered.
     */
    private val cards = initial.cards
        .filter {
            KnowledgeCardRules.accepts(
                it.question,
                it.answer
            )
        }
        .toMutableList()
    private val reservations = initial.slots
        .filter {
            KnowledgeCardRules.accepts(
                it.card.question,
                it.card.answer
            )
        }
        .toMutableList()
    private val seenCards = initial.seenCards
        .toMutableSet()

    val remainingCards: Int get() = cards.size
    /**
     * Counts queued cards plus reserved cards whose answers are still hidden.
     */
    val unreadCards: Int get() = cards.size + reservations.count { !it.answerShown }

    fun slots(owner: String): List<ContentSlot> =
        reservations
            .filter { it.owner == owner }
            .sortedBy { it.index }

    fun addCards(entries: List<KnowledgeCard>): Int {
        var added = 0
        entries.forEach { card ->
            if (KnowledgeCardRules.accepts(card.question, card.answer) &&
                card.subjectId.isNotBlank() &&
                card.topicIds.isNotEmpty()
            ) {
                val key = fingerprint(card.question)
                // Fingerprints stay in seenCards after a card is reported, removed or trimmed, so
                // the same question is never accepted twice.
                if (seenCards.add(key)) {
                    cards += card
                    added += 1
                }
            }
        }
        // Trimming runs from the front, where released cards were put back, and the return value
        // still counts cards that were trimmed.
        while (cards.size > MAX_CARDS) {
            cards.removeAt(0)
        }
        return added
    }

    fun reserve(owner: String, exclusion: ContentExclusion) {
        // Only one owner holds reservations at a time; everyone else's slots go back to the pool.
        reservations
            .map { it.owner }
            .distinct()
            .filterNot { it == owner }
            .forEach(::release)
        // Own slots the new exclusion rejects are dropped, and unread ones go back to the front of
        // the queue.
        reservations
            .filter { it.owner == owner && !exclusion.allows(it.card) }
            .forEach {
                reservations.remove(it)
                if (!it.answerShown) cards.add(0, it.card)
            }
        // Only empty indices 0 to 3 are filled, so if no allowed card remains, gaps are left.
        for (index in 0 until 4) {
            if (reservations.any { it.owner == owner && it.index == index }) continue
            val card = takeCard(exclusion) ?: continue
            reservations += ContentSlot(owner, index, card)
        }
    }

    fun reveal(owner: String, index: Int) {
        val current = reservations.indexOfFirst {
            it.owner == owner &&
                it.index == index
        }
        if (current >= 0) {
            reservations[current] = reservations[current].copy(answerShown = true)
        }
    }

    fun next(
        owner: String,
        index: Int,
        exclusion: ContentExclusion,
    ): Boolean {
        val current = reservations.indexOfFirst {
            it.owner == owner &&
                it.index == index
        }
        // A slot whose answer is hidden is not replaced, and the card being replaced is not
        // returned to the queue.
        if (current < 0 || !reservations[current].answerShown) return false
        val card = takeCard(exclusion) ?: return false
        reservations[current] = ContentSlot(owner, index, card)
        return true
    }

    fun release(owner: String) {
        // Read cards are simply discarded.
        reservations
            .filter { it.owner == owner && !it.answerShown }
            .forEach { cards.add(0, it.card) }
        reservations.removeAll { it.owner == owner }
    }

    fun report(cardId: String) {
        cards.removeAll { it.id == cardId }
        reservations.removeAll { it.card.id == cardId }
    }

    fun removeInvalidSources(validIds: Set<String>) {
        // A card with no source ids is kept, because any() on an empty list is false.
        cards.removeAll { card ->
            card.sourceIds.any { it !in validIds }
        }
        reservations.removeAll { slot ->
            slot.card.sourceIds.any { it !in validIds }
        }
    }

    fun snapshot(): PoolSnapshot =
        PoolSnapshot(cards.toList(), reservations.toList(), seenCards.toSet())

    private fun takeCard(exclusion: ContentExclusion): KnowledgeCard? {
        // Takes the first allowed card in queue order, so returned cards come out first.
        val current = cards.indexOfFirst(exclusion::allows)
        return if (current < 0) null else cards.removeAt(current)
    }

    companion object {
        const val MAX_CARDS = 250

        // SHA-256 of the lowercased letters and digits only, so trivial rewordings collide.
        fun fingerprint(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(
                    text.lowercase()
                        .filter(Char::isLetterOrDigit)
                        .toByteArray()
                )
                .joinToString("") { "%02x".format(it) }
    }
}

// Drops every selected topic that is an ancestor of another selected topic.
fun specificTopics(
    selected: Set<String>,
    parents: Map<String, String?>,
): Set<String> = buildSet {
    addAll(selected)
    selected.forEach { id ->
        var parent = parents[id]
        val active = mutableSetOf(id)
        // The active set stops a loop on cyclic parents; for example, with b's parent a and a
        // selected, a is removed.
        while (parent != null && active.add(parent)) {
            remove(parent)
            parent = parents[parent]
        }
    }
}
