/*
 * A reusable no-argument callback that sets the shared confirmClearCompanion flag to true each
 * time it is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ConfirmClearCompanionAction(private val confirmClearCompanion: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmClearCompanion.value = true }
}
