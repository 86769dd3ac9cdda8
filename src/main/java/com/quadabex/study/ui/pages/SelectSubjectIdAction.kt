package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Subject

/** 选中学科：记下学科 id，并让 refresh 计数加一以触发重新加载。 */
internal class SelectSubjectIdAction(
    private val selected: MutableState<String>,
    private val refresh: MutableIntState
) : (Subject) -> Unit {
    override fun invoke(subject: Subject) {
        selected.value = subject.id
        // Incremented on every call, so it changes even when the same id is picked again.
        refresh.value += 1
    }
}
