/*
 * Sets the show-all-templates flag to true; nothing here sets it back to false.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ShowAllTemplatesClick(private val showAllTemplates: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAllTemplates.value = true
    }
}
