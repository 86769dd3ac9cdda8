/*
 * Holds the merged question drafts in page order, plus joins that await confirmation.
 */
package com.quadabex.study.ai

data class OcrBatchResult(
    val questions: List<OcrQuestionDraft>,
    val boundaries: List<BoundaryCandidate>
)
