/*
 * Click handler that stores its captured config in the shared menuTarget state, and does nothing
 * else on click.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig

internal class SetMenuTargetAction(
    private val config: ProviderConfig,
    private val menuTarget: MutableState<ProviderConfig?>,
) : () -> Unit {
    override fun invoke() {
        menuTarget.value = config
    }
}
