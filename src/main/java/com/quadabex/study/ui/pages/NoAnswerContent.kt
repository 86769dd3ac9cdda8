/*
 * Shows the empty-answer panel: a title, a token estimate for the question stem, and one action
 * chosen by whether a solving AI is available. With one, the primary button calls generateAnswer
 * using the shared states. Without one, a hint and a secondary button lead to the providers route.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.theme.TextSizes

internal class NoAnswerContent(
  private val question: Question,
  private val hasSolveAi: MutableState<Boolean>,
  private val q: MutableState<Question?>,
  private val generating: MutableState<Boolean>,
  private val errorCode: MutableState<String?>,
  private val streamText: MutableState<String>,
  private val errorDetail: MutableState<String>,
  private val stepsOpen: MutableState<Boolean>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    Text("还没生成答案", fontSize = TextSizes.body, fontWeight = FontWeight.SemiBold)
    // The estimate uses the raw stem, not stemPlain, even when the stem is blank.
    val est = estimateTokens(question.stem)
    Hint("AI 会给出分步骤解析与最终答案，大约消耗 ~$est token")
    // The flag is read during composition, so when it changes the panel recomposes and swaps
    // between the generate and configure actions.
    if (hasSolveAi.value) {
      PrimaryButton("AI 生成答案", onClick = {
        generateAnswer(q, generating, hasSolveAi, errorCode, streamText, errorDetail, stepsOpen)
      })
    } else {
      Hint("还没接入 AI，添加供应商后就能生成答案")
      // This is the same route GoProvidersAction navigates to.
      SecondaryButton("去配置", onClick = { nav.navigate("providers") })
    }
  }
}
