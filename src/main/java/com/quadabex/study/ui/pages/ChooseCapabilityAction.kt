package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Capability

/** Named tap target for choosing the capability whose model picker is open. */
private class ChooseCapabilityAction(
    private val cap: Capability,
    private val choosing: MutableState<Capability?>,
) : () -> Unit {
    /**
     * One shared state holds a single capability, so this replaces any earlier choice.
     */
    override fun invoke() {
        choosing.value = cap
    }
}
