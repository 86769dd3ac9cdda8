/*
 * Holds a card with its ranking score and an optional cosine, which is null when no semantic match
 * was computed.
 */
package com.quadabex.study.memory

data class Ranked(val card: MemoryCard, val score: Double, val cosine: Double?)
