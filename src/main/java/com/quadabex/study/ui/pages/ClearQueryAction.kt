/*
 * Resets the shared settings search text to an empty string when invoked, for example on click.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ClearQueryAction(private val settingsQuery: MutableState<String>) : () -> Unit {
    override fun invoke() { settingsQuery.value = "" }
}
