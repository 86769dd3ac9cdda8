/*
 * Ranked entry in a focus plan, optionally grouped by cluster.
 */
package com.quadabex.study.review

data class FocusPlanItem(
    val questionId: String,
    val clusterId: String?,
    val title: String,
    val priority: Double
)
