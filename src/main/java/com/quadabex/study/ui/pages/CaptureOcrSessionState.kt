/*
 * Immutable snapshot of one OCR batch; removing images leaves it unchanged unless none remain, and
 * then everything is cleared under the new batch id.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState

data class CaptureOcrSessionState(
    val batchId: String,
    val pageStates: Map<Int, OcrPageState>,
    val draftForms: List<OcrQuestionForm>,
    val boundaries: List<BoundaryCandidate>,
) {
    fun resetForEmptyCapture(newBatchId: String): CaptureOcrSessionState =
        CaptureOcrSessionState(newBatchId, emptyMap(), emptyList(), emptyList())

    fun afterImageRemoval(remainingImages: Int, newBatchId: String): CaptureOcrSessionState =
        if (remainingImages == 0) resetForEmptyCapture(newBatchId) else this
}
