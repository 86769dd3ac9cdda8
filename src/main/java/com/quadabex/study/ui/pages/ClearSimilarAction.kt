/*
 * Callable action that clears the shared similar-question state by setting it to null.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question

private class ClearSimilarAction(
    private val similarTo: MutableState<Question?>,
) : () -> Unit {
    override fun invoke() {
        similarTo.value = null
    }
}
