/*
 * Holds one weak point: its linked question ids, evidence, cause, advice, severity and status.
 */
package com.quadabex.study.data

data class WeakPoint(
    val id: String,
    val title: String,
    val questionIds: List<String>,
    val evidence: String,
    val cause: String,
    val advice: String,
    val severity: Int,
    val status: String,
)
