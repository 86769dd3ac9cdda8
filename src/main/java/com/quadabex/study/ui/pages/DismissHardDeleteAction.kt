/*
 * Callback that cancels a pending hard delete by resetting confirmHard to null, dropping the held
 * question.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question

internal class DismissHardDeleteAction(private val confirmHard: MutableState<Question?>) : () -> Unit {
    override fun invoke() {
        confirmHard.value = null
    }
}
