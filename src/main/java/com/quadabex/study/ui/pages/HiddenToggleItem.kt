/*
 * Renders a text button as a lazy-list item that sets the shared hiddenOpen flag to true; nothing
 * here sets it back.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HiddenToggleItem(private val hiddenOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // remember has no keys, so the first ShowHiddenAction is kept even if a different
        // hiddenOpen is passed later.
        val onClick = remember { ShowHiddenAction(hiddenOpen = hiddenOpen) }
        TextButton(onClick = onClick) { Text("查看已暂不关注的问题") }
    }
}
