package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState

/**
 * 手动新建题按钮回调。
 * Needs no brain, batch id or error state, unlike the two recognize actions.
 */
internal class CreateManualDraftAction(
    private val forms: MutableState<List<OcrQuestionForm>>,
    private val pageStates: MutableState<Map<Int, OcrPageState>>,
    private val boundaries: MutableState<List<BoundaryCandidate>>
) : () -> Unit {
    override fun invoke() {
        // Forwards forms, page states and boundaries to createManualDraft in that order.
        createManualDraft(forms, pageStates, boundaries)
    }
}
