package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ProviderConfig

/**
 * Callback that stores the given provider as the menu target, replacing any previous target held
 * in that state.
 */
internal class MenuTargetSelect(
    private val p: ProviderConfig,
    private val menuTargetState: MutableState<ProviderConfig?>,
) : () -> Unit {
    override fun invoke() {
        menuTargetState.value = p
    }
}
