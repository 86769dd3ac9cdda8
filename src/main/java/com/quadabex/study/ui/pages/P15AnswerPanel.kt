/*
 * Renders the judging part of one practice question after its answer is revealed: the reference
 * answer and key points first, then one of four judging flows. If an AI verdict is already present
 * it is shown with a button to record it and a link to discard it. Otherwise the panel falls back
 * to self-judging, either plain or next to a request for AI judging, depending on whether the
 * judge ability is bound and an answer was entered. The class keeps no state of its own. Every
 * MutableState it holds belongs to the caller and is handed unchanged to action objects, which are
 * created and invoked inside each click handler.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.ui.theme.danger
import com.quadabex.study.ui.theme.success

import kotlinx.coroutines.CoroutineScope

internal class P15AnswerPanel(
    private val view: PracticeView,
    private val hasJudgeAi: Boolean,
    private val selectedKey: MutableState<String>,
    private val textAnswer: MutableState<String>,
    private val aiVerdict: MutableState<Pair<Boolean, String>?>,
    private val scope: CoroutineScope,
    private val views: MutableState<List<PracticeView>>,
    private val idx: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val recorded: MutableState<Boolean>,
    private val startMs: MutableState<Long>,
    private val judging: MutableState<Boolean>,
    private val submitted: MutableState<Boolean>,
    private val correct: MutableState<Boolean?>,
    private val repo: Repo,
    private val setId: String,
    private val error: MutableState<String?>,
    private val aiJudging: MutableState<Boolean>,
    private val judgeOwner: String,
    private val aiJudgeError: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (view.answer.isNotBlank()) {
            StemText("参考答案：" + displayAnswer(view))
        }
        if (view.solution.isNotBlank()) {
            StemText("要点：" + view.solution)
        }
        // 当前题目对应的"输入内容"（选择题=所选项，主观题=输入文本）
        val mine = if (view.type == "choice") selectedKey.value else textAnswer.value.trim()
        val verdict = aiVerdict.value
        // The first element is the correctness and the second is the reason. While a verdict is
        // set, this branch replaces all self-judging buttons.
        if (verdict != null) {
            Text(
                text = if (verdict.first) "AI 判定：这道你做对了" else "AI 判定：这道你做错了",
                color = if (verdict.first) success else danger,
                fontSize = TextSizes.section,
                fontWeight = FontWeight.Bold,
            )
            if (verdict.second.isNotBlank()) Hint("理由：${verdict.second}")
            PrimaryButton("按 AI 判定记为${if (verdict.first) "正确" else "错误"}") {
                // The action is built and invoked at once on each click; the trailing parentheses
                // call it.
                PracticeScreenRecordAiAction(verdict, scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error)()
            }
            // Setting the verdict back to null makes the next recomposition fall through to the
            // when branches below.
            TextLink("我不认同，自己判") { PracticeScreenClearAiVerdictAction(aiVerdict)() }
        } else {
            when {
                // The judge ability is checked before the answer, so an unbound setup always shows
                // this branch, even when an answer is filled in.
                !hasJudgeAi -> { // 没绑定判卷能力：AI 判不了，只能自己判
                    Hint("没有绑定「判卷」能力，所以这里只能自己判。绑定后这一步会直接给 AI 判定结论。")
                    // Both buttons are disabled while busy is true, so a second tap cannot start a
                    // second recording before the first finishes.
                    PrimaryButton("我做对了", enabled = !busy.value) { PracticeScreenRecordSelfCorrectAction(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error)() }
                    SecondaryButton("我做错了", enabled = !busy.value) { PracticeScreenRecordSelfWrongAction(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error)() }
                }
                mine.isBlank() -> { // 绑了判卷能力但没填答案：AI 判不了
                    Hint("先把你的答案写进去（选择题先选一项），这里就能让 AI 判。")
                    // These use the NoAnswer variants, which are separate actions from the ones
                    // above, although they receive the same state.
                    PrimaryButton("我做对了", enabled = !busy.value) { PracticeScreenRecordSelfCorrectNoAnswerAction(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error)() }
                    SecondaryButton("我做错了", enabled = !busy.value) { PracticeScreenRecordSelfWrongNoAnswerAction(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error)() }
                }
                else -> {
                    // 绑了判卷能力且有输入：让 AI 判定，可改成自判
                    Hint("把你的作答交给 AI 判，比对着答案目测靠谱；结论出来你可以改。")
                    // The button is disabled while a judgment is running or while a recording is
                    // busy, and its label switches to the in-progress text.
                    PrimaryButton(if (aiJudging.value) "AI 判定中…" else "让 AI 判定我的作答", enabled = !aiJudging.value && !busy.value,
                        onClick = { PracticeScreenAiJudgeAction(judgeOwner, views, idx, aiJudging, recorded, selectedKey, textAnswer, aiJudgeError, repo, setId)() })
                    // A hint appears only when aiJudgeError is non-null.
                    aiJudgeError.value?.let { Hint(it) }
                    Row {
                        SecondaryButton("我确认做对了", enabled = !busy.value) { PracticeScreenConfirmSelfCorrectAction(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error)() }
                        SecondaryButton("我确认做错了", enabled = !busy.value) { PracticeScreenConfirmSelfWrongAction(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error)() }
                    }
                }
            }
        }
    }

}
