/*
 * Callback that sets the shared selected version to the version number of its own answer row.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import com.quadabex.study.data.AnswerRow

internal class SelectVersionAction(
  private val answer: AnswerRow,
  private val selectedVersion: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    selectedVersion.intValue = answer.version
  }
}
