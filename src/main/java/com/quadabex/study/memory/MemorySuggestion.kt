/*
 * Holds a suggested memory body, its source strings and an expiry timestamp.
 */
package com.quadabex.study.memory

data class MemorySuggestion(
    val id: String,
    val body: String,
    val sources: List<String>,
    val expiresAt: Long,
)
