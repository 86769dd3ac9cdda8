/*
 * Clears the import text and error, then sets the import mode to "restore", so the next import
 * starts empty in that mode.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ResetImportRestore(
    private val importText: MutableState<String>,
    private val importErr: MutableState<String?>,
    private val importMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        importText.value = ""
        importErr.value = null
        importMode.value = "restore"
    }
}
