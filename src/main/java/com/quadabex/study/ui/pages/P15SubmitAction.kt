/*
 * Wraps the submit step as a no-argument function object: it holds the page's shared state
 * holders, coroutine scope, repository, set id and error state, and on each call passes all of
 * them unchanged to p15Submit, so callers can hand submission around as a plain () -> Unit.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class P15SubmitAction(
    private val views: MutableState<List<PracticeView>>,
    private val idx: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val recorded: MutableState<Boolean>,
    private val selectedKey: MutableState<String>,
    private val submitted: MutableState<Boolean>,
    private val judging: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val textAnswer: MutableState<String>,
    private val startMs: MutableState<Long>,
    private val correct: MutableState<Boolean?>,
    private val repo: Repo,
    private val setId: String,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = p15Submit(
        views, idx, busy, recorded, selectedKey, submitted, judging, scope, textAnswer,
        startMs, correct, repo, setId, error,
    )
}
