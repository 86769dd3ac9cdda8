/*
 * Records the card dealt to an owner's numbered slot.
 */
package com.quadabex.study.learning

data class ContentSlot(
    val owner: String,
    val index: Int,
    val card: KnowledgeCard,
    val answerShown: Boolean = false,
)
