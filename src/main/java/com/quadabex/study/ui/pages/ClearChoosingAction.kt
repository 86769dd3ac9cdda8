package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Capability

/** Named tap target for dismissing the model picker panel without choosing. */
private class ClearChoosingAction(private val choosing: MutableState<Capability?>) : () -> Unit {
    override fun invoke() {
        // Null means no capability is being chosen, so the picker closes.
        choosing.value = null
    }
}
