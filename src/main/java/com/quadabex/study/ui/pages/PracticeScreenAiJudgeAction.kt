/*
 * Wraps the AI-judge trigger as a no-argument callable, capturing the shared Compose state
 * holders, repository, set id and owner string so a click handler can use it where a () -> Unit is
 * expected.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo

/** 触发 AI 判官, 转交 aiJudge(). */
internal class PracticeScreenAiJudgeAction(
        private val judgeOwner: String,
        private val views: MutableState<List<PracticeView>>,
        private val idx: MutableIntState,
        private val aiJudging: MutableState<Boolean>,
        private val recorded: MutableState<Boolean>,
        private val selectedKey: MutableState<String>,
        private val textAnswer: MutableState<String>,
        private val aiJudgeError: MutableState<String?>,
        private val repo: Repo,
        private val setId: String,
) : () -> Unit {
    /**
     * The holders themselves are forwarded, not their values, so aiJudge reads and writes the
     * screen's live state at call time.
     */
    override fun invoke() = aiJudge(judgeOwner, views, idx, aiJudging, recorded, selectedKey, textAnswer, aiJudgeError, repo, setId)
}
