/*
 * Zero-argument callback that bundles the export screen's state holders, the context and the
 * repository so one click can forward them all to startExport. Because it holds the state objects
 * rather than their values, startExport can read the option values current at click time and can
 * also write to exporting, error, resultPath, notice and refresh.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class P25ExportStartAction(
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
     * Nothing is copied per call; every click passes the same state objects, so repeated clicks
     * act on shared state.
     */
    override operator fun invoke() {
        // Argument order must match startExport's parameters; neighbouring ones share a type
        // (three MutableState<String?>, several MutableIntState), so a swap still compiles.
        startExport(
            scope,
            exporting,
            questions,
            notice,
            error,
            resultPath,
            includeAnswer,
            includeAnalysis,
            blankLines,
            fontIdx,
            headerFooter,
            ctx,
            repo,
            refresh
        )
    }
}
