/*
 * Callback bound to one difficulty index i, which it stores in the shared difficulty state when
 * clicked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class PracticeScopeSetDifficulty(
    private val i: Int,
    private val difficultyIdx: MutableIntState
) : Function0<Unit> {
  override fun invoke() {
    difficultyIdx.intValue = i
  }
}
