/*
 * Holds study counts. Because masteryDist is an IntArray, the generated equals and hashCode use
 * array identity.
 */
package com.quadabex.study.data

data class Snapshot(
    val added7: Int,
    val added14: Int,
    val added30: Int,
    val reviewed7: Int,
    val correct7: Int,
    val wrong7: Int,
    val masteryDist: IntArray,
    val streak: Int,
    val overdue: Int,
    val totalQuestions: Int,
    val topWp: List<String>
)
