/*
 * Sets the provider held as rename target back to null when called as a no-argument callback.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig

class ClearRenameTarget(private val renameTarget: MutableState<ProviderConfig?>) : () -> Unit {
    override fun invoke() {
        renameTarget.value = null
    }
}
