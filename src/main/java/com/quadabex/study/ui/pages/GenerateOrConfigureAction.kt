/*
 * Click callback that starts answer generation when a solving AI is available. Otherwise it only
 * clears the error code, and no other state changes.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question

internal class GenerateOrConfigureAction(
  private val hasSolveAi: MutableState<Boolean>,
  private val q: MutableState<Question?>,
  private val generating: MutableState<Boolean>,
  private val errorCode: MutableState<String?>,
  private val streamText: MutableState<String>,
  private val errorDetail: MutableState<String>,
  private val stepsOpen: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Hands all seven shared states to generateAnswer. Every one of them must be the same instance
    // the screen observes.
    if (hasSolveAi.value) generateAnswer(q, generating, hasSolveAi, errorCode, streamText, errorDetail, stepsOpen)
    else errorCode.value = null
  }
}
