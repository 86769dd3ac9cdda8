/*
 * A subject's cluster under one model: its centroid, optional medoid, member count, due time,
 * interval, mastery and status.
 */
package com.quadabex.study.semantic

data class SemanticCluster(
    val id: String,
    val subjectId: String,
    val modelId: String,
    val centroid: FloatArray,
    val medoidId: String?,
    val count: Int,
    val dueAt: Long,
    val interval: Int,
    val mastery: Int,
    val status: String,
)
