/*
 * Callback that adds or removes one cause title in the selected set. It assigns a new Set each
 * time, so the state write is observed.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PracticeScopeToggleCauseTitle(
    private val title: String,
    private val selectedCauseTitles: MutableState<Set<String>>
) : Function0<Unit> {
  override fun invoke() {
    selectedCauseTitles.value =
        if (title in selectedCauseTitles.value) selectedCauseTitles.value - title
        else selectedCauseTitles.value + title
  }
}
