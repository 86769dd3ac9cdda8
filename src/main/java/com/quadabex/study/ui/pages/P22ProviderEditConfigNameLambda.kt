/*
 * Accepts a new config name only if it is at most 20 characters; longer input leaves the state
 * unchanged.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P22ProviderEditConfigNameLambda(
    private val configName: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        if (name.length <= 20) {
            configName.value = name
        }
    }
}
