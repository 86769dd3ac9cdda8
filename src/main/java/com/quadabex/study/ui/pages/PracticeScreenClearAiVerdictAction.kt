/*
 * Packages the reset of the shared AI verdict slot as a no-argument callable for the screen.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

/** 清除当前的 AI 判官结果. */
internal class PracticeScreenClearAiVerdictAction(private val aiVerdict: MutableState<Pair<Boolean, String>?>) :
        () -> Unit {
    override fun invoke() {
        aiVerdict.value = null
    }
}
