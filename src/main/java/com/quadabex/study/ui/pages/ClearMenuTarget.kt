/*
 * Sets the provider held as menu target back to null when called as a no-argument callback.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig

class ClearMenuTarget(private val menuTarget: MutableState<ProviderConfig?>) : () -> Unit {
    override fun invoke() {
        menuTarget.value = null
    }
}
