/*
 * Stores each edit of the import text and clears any earlier import error at the same time.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ImportTextChange(private val importText: MutableState<String>,
                       private val importErr: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) {
        importText.value = it
        importErr.value = null
    }
}
