/*
 * Bundles everything startExport takes into one object, so a button can trigger it with no
 * arguments. It keeps the state holders rather than their contents, so option changes made after
 * construction still reach startExport when invoke runs.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

internal class StartExportAction(
    private val scope: CoroutineScope,
    private val exporting: MutableState<Boolean>,
    private val questions: MutableState<List<Question>>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val resultPath: MutableState<String?>,
    private val includeAnswer: MutableState<Boolean>,
    private val includeAnalysis: MutableState<Boolean>,
    private val blankLines: MutableIntState,
    private val fontIdx: MutableIntState,
    private val headerFooter: MutableState<Boolean>,
    private val ctx: Context,
    private val repo: Repo,
    private val refresh: MutableIntState,
) : () -> Unit {
    /**
     * Arguments are positional, and several holders share a type. Reordering startExport's
     * parameters would still compile but would mix up the options.
     */
    override fun invoke() = startExport(
        scope, exporting, questions, notice, error, resultPath,
        includeAnswer, includeAnalysis, blankLines, fontIdx, headerFooter,
        ctx, repo, refresh,
    )
}
