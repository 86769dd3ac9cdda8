/*
 * Confirms regeneration by closing the confirmation flag. It then passes the question and its
 * generation state holders on to generate.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question

internal class ConfirmRegenerateAction(
    private val confirmRegen: MutableState<Boolean>,
    private val q: MutableState<Question?>,
    private val generating: MutableState<Boolean>,
    private val hasSolveAi: MutableState<Boolean>,
    private val errorCode: MutableState<String?>,
    private val streamText: MutableState<String>,
    private val errorDetail: MutableState<String>,
    private val stepsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before generate runs, so the confirmation closes even if generate
        // throws.
        confirmRegen.value = false
        generate(q, generating, hasSolveAi, errorCode, streamText, errorDetail, stepsOpen)
    }
}
