/*
 * Marks one page as excluded as a no-argument callback, then persists the page, form and boundary
 * states together.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.OcrPageStatus

/** 排除当前页。 */
internal class ExcludePage(
    private val index: Int,
    private val state: OcrPageState,
    private val pageStates: MutableState<Map<Int, OcrPageState>>,
    private val forms: MutableState<List<OcrQuestionForm>>,
    private val boundaries: MutableState<List<BoundaryCandidate>>
) : () -> Unit {
    override fun invoke() {
        // Adding the pair replaces any entry at index; assigning a new map, rather than changing
        // the old one, lets state readers see the change.
        pageStates.value = pageStates.value + (index to state.copy(status = OcrPageStatus.EXCLUDED))
        // Runs after the update so the saved page states include the exclusion.
        persist(pageStates, forms, boundaries)
    }
}
