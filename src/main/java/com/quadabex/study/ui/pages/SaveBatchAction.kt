/*
 * Stores count under the memoryBatchSize key in settings, then writes a status text that ends with
 * that number, so a count of 20 gives text ending in 20.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.util.SettingsStore

internal class SaveBatchAction(
    private val settings: SettingsStore,
    private val count: Int,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        settings.putInt("memoryBatchSize", count)
        message.value = "已保存批次 $count"
    }
}
