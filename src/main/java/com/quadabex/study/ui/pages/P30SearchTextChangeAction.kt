/*
 * Stores each search-query edit, keeping only its first 500 characters, so a 600-character paste
 * is stored as 500.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class P30SearchTextChangeAction(
    private val searchTextState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchTextState.value = query.take(500)
    }
}
