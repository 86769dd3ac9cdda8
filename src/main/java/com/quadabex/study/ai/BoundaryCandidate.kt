/*
 * Holds two draft IDs and a reason, with canMerge defaulting true and resolved defaulting false.
 */
package com.quadabex.study.ai

data class BoundaryCandidate(
    val leftDraftId: String,
    val rightDraftId: String,
    val reason: String,
    val canMerge: Boolean = true,
    val resolved: Boolean = false
)
