/*
 * Callback bound to one type code, which it toggles in the shared type set through the toggle
 * extension.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PracticeScopeToggleType(
    private val code: String,
    private val types: MutableState<Set<String>>
) : Function0<Unit> {
  override fun invoke() {
    types.value = types.value.toggle(code)
  }
}
