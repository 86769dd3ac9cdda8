/*
 * Opens or closes the source menu for one form's draft id.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 来源菜单切换回调。 */
internal class SourceMenuToggle(
    private val form: OcrQuestionForm,
    private val sourceMenuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Clicking another form's toggle moves the menu to that form instead of closing it.
        sourceMenuFor.value = if (sourceMenuFor.value == form.draft.id) null else form.draft.id
    }
}
