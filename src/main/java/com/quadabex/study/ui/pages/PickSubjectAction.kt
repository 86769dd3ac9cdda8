/*
 * Writes the chosen subject's id into the draft's subjectId and keeps the other draft fields;
 * nothing is queried until the draft is applied.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Subject

/** 选科目。 */
internal class PickSubjectAction(
    private val subject: Subject,
    private val draft: MutableState<QFilter>,
) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(subjectId = subject.id) }
}
