/*
 * Callback bound to one source index that updates the shared source state; a blocked index leaves
 * the previous value unchanged.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class PracticeScopeSetSource(
    private val i: Int,
    private val sourceIdx: MutableIntState
) : Function0<Unit> {
  override fun invoke() {
    // Source index 1 cannot be selected.
    if (i != 1) sourceIdx.intValue = i
  }
}
