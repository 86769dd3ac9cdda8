/*
 * Keeps edits of up to 20 characters; longer input is ignored and the old text stays.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class RenameTextLimiter(private val renameText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 20) renameText.value = it
    }
}
