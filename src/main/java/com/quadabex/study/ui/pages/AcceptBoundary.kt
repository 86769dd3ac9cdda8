/*
 * Wraps accepting one boundary candidate as a no-argument callback, handing the candidate and the
 * shared boundary, page and form states to resolveBoundary.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState

/** 采纳边界按钮回调。 */
internal class AcceptBoundary(
    private val candidate: BoundaryCandidate,
    private val boundaries: MutableState<List<BoundaryCandidate>>,
    private val pageStates: MutableState<Map<Int, OcrPageState>>,
    private val forms: MutableState<List<OcrQuestionForm>>
) : () -> Unit {
    override fun invoke() {
        // The true flag marks acceptance; RejectBoundary makes the same call with false.
        resolveBoundary(boundaries, pageStates, forms, candidate, true)
    }
}
