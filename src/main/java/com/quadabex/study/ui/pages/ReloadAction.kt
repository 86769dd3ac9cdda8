/*
 * Increments the shared reload counter on each call, so observers of its value see a new key, for
 * example 3 becomes 4.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState

/** 自增 reloadKey，触发一次数据重载。 */
class ReloadAction(private val reloadKey: MutableIntState) : () -> Unit {
    override fun invoke() { reloadKey.intValue++ }
}
