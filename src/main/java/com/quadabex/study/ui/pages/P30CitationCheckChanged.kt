/*
 * Adds or removes a citation's question id in the shared search selection when its checkbox
 * changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.review.StudyCitation

internal class P30CitationCheckChanged(
    private val citation: StudyCitation,
    private val searchSelectionState: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set is assigned rather than mutated, and adding an id twice leaves one copy.
        searchSelectionState.value =
            if (checked) {
                searchSelectionState.value + citation.question.id
            } else {
                searchSelectionState.value - citation.question.id
            }
    }
}
