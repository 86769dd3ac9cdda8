/*
 * Orders cards by their score in the given map, highest first. Cards absent from the map sort
 * after every scored card.
 */
package com.quadabex.study.memory

internal class GraphScoreDescending(private val graph: LinkedHashMap<String, Double>) : Comparator<MemoryCard> {
    override fun compare(a: MemoryCard, b: MemoryCard): Int =
        compareValues(graph[b.id], graph[a.id])
}
