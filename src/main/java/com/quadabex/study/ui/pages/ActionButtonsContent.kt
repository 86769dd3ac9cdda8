/*
 * Builds the question page's action column from four controls: an AI button, a practice button, a
 * mastery toggle and a text link that opens the menu. The two navigation buttons get click
 * handlers built from nav and questionId. The mastery toggle runs its repo write on the IO
 * dispatcher inside the caller's scope and then increments the shared reloadKey counter. The
 * caller owns every state object passed in; the link only sets menuOpen.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.TextLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable body for the question's action column. The buttons appear in this fixed order.
 */
@Composable
internal fun ColumnScope.ActionButtonsContent(
    question: Question,
    hasChatAi: MutableState<Boolean>,
    nav: NavHostController,
    questionId: String,
    scope: CoroutineScope,
    repo: Repo,
    reloadKey: MutableIntState,
    menuOpen: MutableState<Boolean>,
) {
    // Disabled while hasChatAi is false, and the hint below is shown in exactly that case.
    PrimaryButton(
        "\u95ee AI",
        enabled = hasChatAi.value,
        onClick = P08ChatClick(nav, questionId),
    )
    if (!hasChatAi.value) {
        Hint("\u8fd8\u6ca1\u63a5\u5165 AI\uff0c\u95ee AI \u9700\u8981\u5148\u5230\u8bbe\u7f6e\u91cc\u914d\u7f6e\u4f9b\u5e94\u5546")
    }
    SecondaryButton(
        "\u6765\u9053\u7c7b\u4f3c\u7684",
        onClick = P08PracticeClick(nav, questionId),
    )
    // A mastery level of 4 or more counts as mastered
    val z = question.mastery >= 4
    // z is fixed at composition, so a click acts on the shown state: mastery 5 calls
    // unmarkMastered, mastery 3 calls markMastered.
    SecondaryButton(
        if (z) {
            "\u5df2\u638c\u63e1 ✓ · 取消"
        } else {
            "\u6807\u8bb0\u5df2\u638c\u63e1"
        },
        onClick = {
            scope.launch {
                // Failures are ignored; the screen is reloaded either way
                withContext(Dispatchers.IO) {
                    runCatching {
                        if (z) {
                            repo.unmarkMastered(questionId)
                        } else {
                            repo.markMastered(questionId)
                        }
                    }
                }
                // Runs only after the repo call has finished or thrown, because withContext
                // suspends until its block completes.
                reloadKey.intValue += 1
            }
        },
    )
    // remember keeps one lambda instance across recompositions, so TextLink receives the same
    // onClick each time.
    val openMenu = remember { { menuOpen.value = true } }
    TextLink("\u66f4\u591a\u64cd\u4f5c", onClick = openMenu)
}
