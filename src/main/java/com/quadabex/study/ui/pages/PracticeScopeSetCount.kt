/*
 * Callback bound to one fixed count c, which it writes into the shared count state when invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

internal class PracticeScopeSetCount(
    private val c: Int,
    private val count: MutableIntState
) : Function0<Unit> {
  override fun invoke() {
    count.intValue = c
  }
}
