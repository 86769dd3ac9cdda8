/*
 * Callback object that sets the shared subjectMenu state to false when invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class SetSubjectMenuHidden(private val subjectMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        subjectMenu.value = false
    }
}
