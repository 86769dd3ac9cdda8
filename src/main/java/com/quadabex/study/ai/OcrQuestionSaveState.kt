/*
 * Tracks the save status of one draft, starting at PENDING with no question id.
 */
package com.quadabex.study.ai

data class OcrQuestionSaveState(
    val draftId: String,
    val status: OcrSaveStatus = OcrSaveStatus.PENDING,
    val questionId: String? = null,
)
