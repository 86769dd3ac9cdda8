/*
 * Click handler that stores its own question in confirmHard, so the non-null value names the
 * question awaiting confirmation.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question

internal class ConfirmHardAction(
    private val q: Question,
    private val confirmHard: MutableState<Question?>,
) : Function0<Unit> {
    override fun invoke() {
        confirmHard.value = q
    }

}
