/*
 * Packages recording an AI-judged attempt as a no-argument callable that forwards the screen's
 * coroutine scope, shared state holders, repository, set id and error slot to record. Unlike the
 * self-judged actions, it also holds a verdict pair, and the outcome comes from that pair instead
 * of a literal.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/** AI 判官已给出判定, 按其结论记录一次作答(judge="ai"). */
internal class PracticeScreenRecordAiAction(
        private val verdict: Pair<Boolean, String>,
        private val scope: CoroutineScope,
        private val views: MutableState<List<PracticeView>>,
        private val idx: MutableIntState,
        private val busy: MutableState<Boolean>,
        private val recorded: MutableState<Boolean>,
        private val selectedKey: MutableState<String>,
        private val textAnswer: MutableState<String>,
        private val startMs: MutableState<Long>,
        private val judging: MutableState<Boolean>,
        private val submitted: MutableState<Boolean>,
        private val correct: MutableState<Boolean?>,
        private val repo: Repo,
        private val setId: String,
        private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * verdict.first becomes the outcome, so a verdict of (true, text) sends true and (false, text)
     * sends false. The verdict is a val fixed at construction, so each new AI result needs a new
     * action instance.
     */
    override fun invoke() = record(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error, verdict.first, "ai")
}
