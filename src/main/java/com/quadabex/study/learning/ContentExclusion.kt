/*
 * Filters cards out when their subject or any of their topics is excluded.
 */
package com.quadabex.study.learning

data class ContentExclusion(
    val topicIds: Set<String> = emptySet(),
    val subjectIds: Set<String> = emptySet()
) {
    fun allows(card: KnowledgeCard) = card.subjectId !in subjectIds &&
        card.topicIds.none(topicIds::contains)
}
