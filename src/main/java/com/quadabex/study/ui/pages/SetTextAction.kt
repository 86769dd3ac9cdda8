/*
 * Stores s unchanged as the draft's text, replacing any earlier text; ClearTextAction writes null
 * in its place.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.QFilter

/** 写入关键词 [s]。 */
internal class SetTextAction(
    private val s: String,
    private val draft: MutableState<QFilter>,
) : () -> Unit {
    override fun invoke() { draft.value = draft.value.copy(text = s) }
}
