/*
 * Packages a self-judgement of wrong as a no-argument callable: it captures the screen's coroutine
 * scope, shared Compose state holders, repository, set id and error slot, and hands all of them to
 * record each time it is invoked.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class PracticeScreenRecordSelfWrongAction(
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
     * The fixed arguments false and "self" match ConfirmSelfWrong and RecordSelfWrongNoAnswer, so
     * all three send record identical input.
     */
    override fun invoke() = record(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error, false, "self")
}
