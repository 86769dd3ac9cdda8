/*
 * Copies each new text value it receives into the shared password state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PasswordChanged(private val password: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        password.value = it
    }
}
