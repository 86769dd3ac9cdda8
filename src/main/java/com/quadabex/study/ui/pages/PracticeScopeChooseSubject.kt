/*
 * Subject-selection callback that updates the shared cascade and clears the dependent selections
 * only when the subject changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PracticeScopeChooseSubject(
    private val cascade: MutableState<PracticeCascadeState>,
    private val selectedWpIds: MutableState<Set<String>>,
    private val selectedCauseTitles: MutableState<Set<String>>
) : Function1<String, Unit> {
  override fun invoke(it: String) {
    // The check runs against the cascade before it is updated, so choosing the current subject
    // again keeps the existing selections.
    if (it != cascade.value.subjectId) {
      selectedWpIds.value = emptySet()
      selectedCauseTitles.value = emptySet()
    }
    cascade.value = cascade.value.chooseSubject(it)
  }
}
