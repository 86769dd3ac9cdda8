/*
 * Pairs a source and target string with relation and context text.
 */
package com.quadabex.study.memory

data class MemoryLink(
    val source: String,
    val target: String,
    val relation: String,
    val context: String,
)
