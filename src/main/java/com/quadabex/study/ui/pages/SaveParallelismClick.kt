/*
 * Click handler for saving the parallelism value. It marks the save as in progress, then hands the
 * IO write and all later state updates to runSaveParallelism in a coroutine.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 「保存」点击：输入有效时异步保存并发数。 */
internal class SaveParallelismClick(
    private val value: Int?,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val settings: SettingsStore,
    private val aiParallelism: MutableIntState,
    private val chooseParallelism: MutableState<Boolean>,
    private val saveError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null value means the input did not parse, so the click does nothing and leaves every
        // state unchanged.
        val intValue = value ?: return
        // saving is set before launch so the UI shows progress at once; runSaveParallelism clears
        // it when the write finishes.
        saving.value = true
        scope.launch {
            runSaveParallelism(intValue, settings, saving, aiParallelism, chooseParallelism, saveError)
        }
    }
}
