/*
 * Click handler for one subject entry: it makes that subject current, then clears selectedKps,
 * closes the subject menu and drops guessNote, so choices made under the previous subject do not
 * carry over.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Subject

internal class SelectSubjectAction(
    private val subject: Subject,
    private val subjectState: MutableState<Subject?>,
    private val selectedKps: MutableState<Set<String>>,
    private val subjectMenu: MutableState<Boolean>,
    private val guessNote: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        subjectState.value = subject
        selectedKps.value = emptySet()
        subjectMenu.value = false
        guessNote.value = null
    }
}
