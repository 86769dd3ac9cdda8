package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
 * Composable body for the question's action column. Each call passes the same composer, so the
 * buttons appear in this fixed order.
 */
internal class ActionButtonsContent(private val question: Question, private val hasChatAi: MutableState<Boolean>, private val nav: NavHostController, private val questionId: String, private val scope: CoroutineScope, private val repo: Repo, private val reloadKey: MutableIntState, private val menuOpen: MutableState<Boolean>) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(p1: ColumnScope, p2: Composer?, p3: Int) {
        // Returns early when the change bits match this pattern and the composer reports it may
        // skip, leaving the previous output in place.
        if ((p3 and 0x51) == 0x10 && p2!!.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1444980317,
                p3,
                -1,
                "com.quadabex.study.ui.pages.P08DetailScreen.<anonymous>.<anonymous> (DetailPages.kt:419)")
        }
        PrimaryButton(
            label = "\u95ee AI",
            enabled = getHasChatAi(hasChatAi),
            onClick = {
                AskAiAction(nav, questionId).invoke()
            },
            composer = p2,
            changed = 6
        )
        // The group keeps the slot layout the same whether or not the hint is emitted below.
        p2!!.startReplaceableGroup(-383365543)
        if (!getHasChatAi(hasChatAi)) {
            Hint("\u8fd8\u6ca1\u63a5\u5165 AI\uff0c\u95ee AI \u9700\u8981\u5148\u5230\u8bbe\u7f6e\u91cc\u914d\u7f6e\u4f9b\u5e94\u5546", p2, 6)
        }
        p2.endReplaceableGroup()
        SecondaryButton(
            label = "\u6765\u9053\u7c7b\u4f3c\u7684",
            onClick = {
                SimilarQuestionsAction(nav, questionId).invoke()
            },
            composer = p2,
            changed = 6
        )
        // A mastery level of 4 or more counts as mastered
        val z = question.getMastery() >= 4
        SecondaryButton(
            label = if (z) {
                "\u5df2\u638c\u63e1 ✓ · 取消"
            } else {
                "\u6807\u8bb0\u5df2\u638c\u63e1"
            },
            onClick = {
                this@ActionButtonsContent.scope.launch {
                    // Failures are ignored; the screen is reloaded either way
                    withContext(Dispatchers.IO) {
                        runCatching {
                            // Toggles from the captured state: a mastered question is unmarked,
                            // any other is marked.
                            if (z) {
                                this@ActionButtonsContent.repo.unmarkMastered(this@ActionButtonsContent.questionId)
                            } else {
                                this@ActionButtonsContent.repo.markMastered(this@ActionButtonsContent.questionId)
                            }
                        }
                    }
                    // Runs after the IO work finishes, on the scope's own dispatcher; bumping the
                    // key triggers the reload.
                    setReloadKey(this@ActionButtonsContent.reloadKey, getReloadKey(this@ActionButtonsContent.reloadKey) + 1)
                }
            },
            composer = p2,
            changed = 0
        )
        p2.startReplaceableGroup(-383364824)
        val state = menuOpen
        var rememberedValue = p2.rememberedValue()
        // The lambda is created once and reused on later compositions, so it keeps the first
        // menuOpen state it captured.
        if (rememberedValue == Composer.Empty) {
            rememberedValue = {
                setMenuOpen(state, true)
            }
            p2.updateRememberedValue(rememberedValue)
        }
        p2.endReplaceableGroup()
        TextLink("\u66f4\u591a\u64cd\u4f5c", onClick = rememberedValue as Function0<Unit>, composer = p2, changed = 390)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
