/*
 * Callback that stores each edited base URL string into the given state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class BaseUrlChanged(private val baseUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        baseUrl.value = it
    }
}
