/*
 * Cancel handler that drops the card pending deletion, the same reset DeleteConfirm performs but
 * with no deletion.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

import com.quadabex.study.memory.MemoryCard

internal class DeletingClear(private val deleting: MutableState<MemoryCard?>) : () -> Unit {
    override fun invoke() {
        deleting.value = null
    }
}
