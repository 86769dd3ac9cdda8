/*
 * Text-change callback that stores the given string in the shared stem state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class WriteStemAction(private val stem: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        stem.value = value
    }
}
