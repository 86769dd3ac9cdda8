/*
 * Holds row and batch counts plus per-phase durations for a vector index, all zero by default.
 */
package com.quadabex.study.semantic

data class VectorIndexMetrics(
    val rows: Long = 0,
    val batches: Int = 0,
    val openMs: Long = 0,
    val readMs: Long = 0,
    val writeMs: Long = 0,
    val searchMs: Long = 0,
    val vectorWriteMs: Long = 0,
    val mirrorWriteMs: Long = 0,
    val commitMs: Long = 0,
)
