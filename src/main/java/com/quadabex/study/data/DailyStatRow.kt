/*
 * Holds one day's study counters, keyed by a YYYY-MM-DD date string.
 */
package com.quadabex.study.data

data class DailyStatRow(
    val date: String,   // YYYY-MM-DD
    val added: Int,
    val reviewed: Int,
    val correct: Int,
    val practice: Int,
    val masterySum: Int,
    val minutes: Int,
)
