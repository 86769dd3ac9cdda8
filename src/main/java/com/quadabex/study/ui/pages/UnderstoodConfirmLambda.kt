/*
 * Confirm handler that marks the question of every currently listed citation as understood and
 * raises the confirmation flag.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.review.StudyCitation

internal class UnderstoodConfirmLambda(
    private val lastCitations: MutableState<List<StudyCitation>>,
    private val understoodIds: MutableState<Set<String>>,
    private val understoodConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This replaces the earlier ids rather than merging them, and duplicates collapse: three
        // citations on two questions give two ids, and an empty list clears the set.
        understoodIds.value = lastCitations.value.map { it.question.id }.toSet()
        understoodConfirm.value = true
    }
}
