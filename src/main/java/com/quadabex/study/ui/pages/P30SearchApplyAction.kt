/*
 * Commits a manual search: the checked results become the composer's citations, and the search
 * panel closes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.review.StudyCitation

internal class P30SearchApplyAction(
    private val searchResultsState: MutableState<List<StudyCitation>>,
    private val searchSelectionState: MutableState<Set<String>>,
    private val composerCitationsState: MutableState<List<StudyCitation>>,
    private val manualSearchState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Result order is kept; a selected id not among the current results is ignored, and an
        // empty selection gives an empty list.
        composerCitationsState.value = searchResultsState.value.filter { it.question.id in searchSelectionState.value }
        manualSearchState.value = false
    }
}
