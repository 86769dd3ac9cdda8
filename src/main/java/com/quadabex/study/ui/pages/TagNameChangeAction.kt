/*
 * Stores each edited name and clears the last validation error, so a stale message goes away as
 * soon as the text changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal class TagNameChangeAction(
    private val name: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(new: String) {
        name.value = new
        error.value = null
    }
}
