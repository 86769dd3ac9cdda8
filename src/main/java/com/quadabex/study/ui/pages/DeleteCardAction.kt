/*
 * Puts its card into the shared deleting state when invoked; the card itself is not removed here.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.memory.MemoryCard

internal class DeleteCardAction(private val card: MemoryCard, private val deleting: MutableState<MemoryCard?>) :
    Function0<Unit> {
    override fun invoke() {
        deleting.value = card
    }
}
