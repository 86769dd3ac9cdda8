/*
 * Wraps rejecting one boundary candidate as a no-argument callback over the shared boundary, page
 * and form states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState

/** 拒绝边界按钮回调。 */
internal class RejectBoundary(
    private val candidate: BoundaryCandidate,
    private val boundaries: MutableState<List<BoundaryCandidate>>,
    private val pageStates: MutableState<Map<Int, OcrPageState>>,
    private val forms: MutableState<List<OcrQuestionForm>>
) : () -> Unit {
    override fun invoke() {
        // The false flag marks rejection; AcceptBoundary passes true with the same arguments.
        resolveBoundary(boundaries, pageStates, forms, candidate, false)
    }
}
