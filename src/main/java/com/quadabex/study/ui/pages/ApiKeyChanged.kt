/*
 * Callback that stores each edited API key string into the given state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class ApiKeyChanged(private val apiKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        apiKey.value = it
    }
}
