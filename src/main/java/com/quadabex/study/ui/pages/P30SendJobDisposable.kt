/*
 * Cleanup for a disposable effect: when the effect leaves composition or restarts, it stops
 * observing the lifecycle and cancels any send still running.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class P30SendJobDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val sendJobState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // A null job means no send is running, so there is nothing to cancel.
        sendJobState.value?.cancel()
    }
}
