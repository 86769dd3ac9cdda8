/*
 * Stage-selection callback that moves the shared cascade state to the chosen stage, then resets
 * the weak-point and cause-title selections.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PracticeScopeChooseStage(
    private val cascade: MutableState<PracticeCascadeState>,
    private val selectedWpIds: MutableState<Set<String>>,
    private val selectedCauseTitles: MutableState<Set<String>>
) : Function1<String, Unit> {
  override fun invoke(it: String) {
    cascade.value = cascade.value.chooseStage(it)
    // The selections are cleared every time, even when the same stage is chosen again.
    selectedWpIds.value = emptySet()
    selectedCauseTitles.value = emptySet()
  }
}
