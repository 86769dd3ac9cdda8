/*
 * Wraps a call to startExport as a no-argument callback, holding the scope, context, repository
 * and every state holder it needs. It passes the holders themselves, not their values, so
 * startExport can read whatever the options hold at the moment of the call.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

internal class RestartExportAction(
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
     * The argument list matches StartExportAction field for field, so both run the same export.
     */
    override fun invoke() = startExport(
        scope, exporting, questions, notice, error, resultPath,
        includeAnswer, includeAnalysis, blankLines, fontIdx, headerFooter,
        ctx, repo, refresh,
    )
}
