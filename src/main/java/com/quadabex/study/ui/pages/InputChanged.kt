/*
 * Edit callback that stores the typed text and clears any earlier save failure.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 输入变化：更新输入并重置保存错误。 */
private class InputChanged(
    private val input: MutableState<String>,
    private val saveError: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        input.value = text
        // Clearing saveError on every edit lets SaveHintText fall back from the failure message.
        saveError.value = false
    }
}
