/*
 * Callback that passes a knowledge-point key to toggleKnowledgePoint on the cascade and stores the
 * resulting state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class PracticeScopeToggleKp(
    private val cascade: MutableState<PracticeCascadeState>
) : Function1<String, Unit> {
  override fun invoke(kp: String) {
    cascade.value = cascade.value.toggleKnowledgePoint(kp)
  }
}
