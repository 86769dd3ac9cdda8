/*
 * Callback bound to one weak point that toggles its id in the shared selection, so selection is
 * tracked by id rather than by the WeakPoint object.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.WeakPoint

internal class PracticeScopeToggleWeakPoint(
    private val wp: WeakPoint,
    private val selectedWpIds: MutableState<Set<String>>
) : Function0<Unit> {
  override fun invoke() {
    selectedWpIds.value = selectedWpIds.value.toggle(wp.id)
  }
}
