/*
 * No-argument callback that sets the shared chooseJudge flag to true; this class never clears it.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

class ChooseJudgeOpener(private val chooseJudge: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        chooseJudge.value = true
    }
}
