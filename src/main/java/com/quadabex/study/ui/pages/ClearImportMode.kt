/*
 * Resets the import mode state to null when called as a no-argument click callback.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ClearImportMode(private val importMode: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        importMode.value = null
    }
}
