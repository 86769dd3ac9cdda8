/*
 * Pairs a semantic cluster with the similarity value recorded for it.
 */
package com.quadabex.study.semantic

data class ClusterCandidate(val cluster: SemanticCluster, val similarity: Double)
