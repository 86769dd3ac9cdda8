/*
 * Keeps two fixed text labels as composable lambdas created once, so callers pass the same
 * instance into RowScope content slots.
 */
package com.quadabex.study.diagram

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons for QuestionDiagrams.kt
 */
object QuestionDiagramLabels {
  internal val lambda_1: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "放大题图")
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "关闭")
  }
}
