/*
 * Zero-argument callback that replaces the shared cascade state with the result of
 * editKnowledgePoints.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PracticeScopeEditKnowledgePoints(
    private val cascade: MutableState<PracticeCascadeState>
) : Function0<Unit> {
  override fun invoke() {
    cascade.value = cascade.value.editKnowledgePoints()
  }
}
