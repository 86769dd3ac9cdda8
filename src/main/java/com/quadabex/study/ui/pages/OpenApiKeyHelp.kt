/*
 * Callback that opens the apiKey help entry through the shared help state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class OpenApiKeyHelp(private val help: MutableState<String>) : () -> Unit {
    override fun invoke() {
        help.openHelp("apiKey")
    }
}
