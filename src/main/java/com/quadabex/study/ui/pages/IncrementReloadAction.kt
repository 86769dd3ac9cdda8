/*
 * Each call raises the counter by exactly one; for example, 0 becomes 1, then 2.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

/** Bumps reloadKey. */
private class IncrementReloadAction(private val reloadKey: MutableIntState) : () -> Unit {
    override fun invoke() {
        reloadKey.intValue = reloadKey.intValue + 1
    }
}
