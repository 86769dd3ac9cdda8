/*
 * Shows a toast hinting that multi-question images are currently saved whole.
 */
package com.quadabex.study.ui.pages

import android.content.Context

internal class MultiQuestionHintAction(
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    toast(context, "一张图里有多道题时，可在这里拆分（当前按整张保存）")
  }
}
