/*
 * Click callback that hands the shared opened-key state and the key "perm_help" to
 * P27AboutScreenToggle.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PermHelpToggle(private val openedKey: MutableState<String>) : () -> Unit {
    override fun invoke() = P27AboutScreenToggle(openedKey, "perm_help")
}
