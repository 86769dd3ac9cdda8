/*
 * Copies each new search string into the shared state, for example as a text field's change
 * handler.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class QueryChangeHandler(private val settingsQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { settingsQuery.value = it }
}
