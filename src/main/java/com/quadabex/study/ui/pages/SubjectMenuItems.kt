/*
 * Composable that emits one dropdown entry per subject in the shared list. Each entry is labelled
 * by SubjectItemLabel and clicks through a SelectSubjectAction bound to the subject, selectedKps,
 * subjectMenu and guessNote states.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quadabex.study.data.Subject

internal class SubjectMenuItems(
    private val subjects: MutableState<List<Subject>>,
    private val subject: MutableState<Subject?>,
    private val selectedKps: MutableState<Set<String>>,
    private val subjectMenu: MutableState<Boolean>,
    private val guessNote: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Keying remember on the item reuses each click callback across recompositions. An empty
        // list emits no entries.
        subjects.value.forEach { item -> val onClick = remember(item) { SelectSubjectAction(item, subject, selectedKps, subjectMenu, guessNote) }; DropdownMenuItem(text = { SubjectItemLabel(item).invoke() }, onClick = onClick) }
    }
}
