package com.quadabex.study.ai

/**
 * Capability flags per model: JSON output is assumed unless cleared, and prices default to zero.
 */
data class ModelInfo(
    val id: String,
    val name: String,
    /** accepts image input */
    val vision: Boolean = false,
    /** supports JSON output */
    val json: Boolean = true,
    /** has a long context window */
    val longContext: Boolean = false,
    /** reasoning model */
    val reasoning: Boolean = false,
    /** marked as free */
    val free: Boolean = false,
    val priceIn: Double = 0.0,
    val priceOut: Double = 0.0
)
