/*
 * Holds the cards and the links between them that history returns for one card.
 */
package com.quadabex.study.memory

data class MemoryHistory(val cards: List<MemoryCard>, val links: List<MemoryLink>)
