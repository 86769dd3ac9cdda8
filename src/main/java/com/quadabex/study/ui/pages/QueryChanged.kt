/*
 * Stores each new text it receives as the current query state.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class QueryChanged(private val query: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        query.value = it
    }
}
