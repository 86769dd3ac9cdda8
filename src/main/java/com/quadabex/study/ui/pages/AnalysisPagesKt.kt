/*
 * Builds a Compose screen that exports the current question list to a PDF and shows past export
 * jobs, plus helpers that read and write its state holders. The screen keeps every value in
 * remembered state holders and passes the holders themselves to the action objects and content
 * builders, so they can write results back. A refresh counter keys the loading effect, and a
 * successful export increments it so the questions, history and existing files reload. startExport
 * runs exportPdf on the IO dispatcher, then writes the exporting flag, result path, notice or
 * error back on the scope's context.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.nav.R
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorBlock
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.ErrorCatalog
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun P25ExportScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The holder is kept alongside the delegated value because the actions and ExportJobContent
    // increment it, and each increment reruns the LaunchedEffect below.
    val refreshState = remember { mutableIntStateOf(0) }
    val refresh by refreshState
    // These holders are filled directly by repo.loadExportData rather than through a return value.
    val questionsState = remember { mutableStateOf<List<Question>>(emptyList()) }
    val questions by questionsState
    val exportsState = remember { mutableStateOf<List<ExportJob>>(emptyList()) }
    val exports by exportsState
    val existingState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starting as true means the first frames show only LoadingBlock until the first load returns.
    var loading by remember { mutableStateOf(true) }

    // 导出选项（含解析默认关闭，与选项说明一致）
    val includeAnswers = remember { mutableStateOf(true) }
    val includeAnalysis = remember { mutableStateOf(false) }
    val blankLines = remember { mutableIntStateOf(6) }
    val fontIdx = remember { mutableIntStateOf(1) }
    val headerFooter = remember { mutableStateOf(true) }
    // startExport is not given formatIdx and always records the format as pdf.
    val formatIdx = remember { mutableIntStateOf(0) }

    val exportingState = remember { mutableStateOf(false) }
    val exporting by exportingState
    val resultPathState = remember { mutableStateOf<String?>(null) }
    val resultPath by resultPathState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val infoState = remember { mutableStateOf<String?>(null) }
    val info by infoState
    // Start, and retry after an error, run the same export with the current options.
    val startAction = StartExportAction(
        scope, exportingState, questionsState, infoState, errorState, resultPathState,
        includeAnswers, includeAnalysis, blankLines, fontIdx, headerFooter, ctx, repo, refreshState,
    )
    val retryAction = RestartExportAction(
        scope, exportingState, questionsState, infoState, errorState, resultPathState,
        includeAnswers, includeAnalysis, blankLines, fontIdx, headerFooter, ctx, repo, refreshState,
    )

    // Reloads questions, export history and existing files whenever refresh changes
    LaunchedEffect(refresh) {
        loading = true
        // The load runs on the IO dispatcher, and loading is cleared only after it returns, so the
        // page never renders partly filled lists.
        withContext(Dispatchers.IO) { repo.loadExportData(questionsState, exportsState, existingState) }
        loading = false
    }

    PageScaffold(
        title = "导出错题卷",
        onBack = { nav.popBackStack() }
    ) {
        // Returning from the scaffold lambda skips every section below while data loads.
        if (loading) { LoadingBlock(); return@PageScaffold }

        SectionTitle("导出范围")
        CardBox {
            ExportSummary(questionsState, nav)
        }

        SectionTitle("选项")
        CardBox {
            ExportOptionsContent(includeAnswers, includeAnalysis, blankLines, fontIdx, headerFooter)(this)
        }

        SectionTitle("格式")
        CardBox {
            FormatContent(formatIdx, infoState)(this)
        }

        // The button is disabled during an export and when there are no questions; startExport
        // repeats both checks itself, so other callers of it are guarded too.
        PrimaryButton(
            text = if (exporting) "正在生成…" else "开始导出",
            enabled = !exporting && questions.isNotEmpty(),
            onClick = startAction
        )
        if (exporting) LoadingBlock("正在排版并写入 PDF…")

        info?.let { Hint(it) }
        error?.let {
            // Messages that ErrorCatalog treats as codes get a block that links to the error code
            // page; any other text gets a plain card. Both retry with the current options.
            if (ErrorCatalog.isCode(it)) {
                ErrorBlock(it, onRetry = retryAction, onOpenErrorPage = { nav.navigate(R.errorCodes(it)) })
            } else {
                ErrorCard(it, onRetry = retryAction)
            }
        }

        resultPath?.let { p ->
            CardBox {
                P25ExportResultContent(p, ctx, infoState)(this)
            }
        }

        SectionTitle("导出记录")
        if (exports.isEmpty()) {
            CardBox { EmptyState("还没有导出过文件", null) }
        } else {
            // Each job gets its own card, and the refresh holder is passed in so actions on a job
            // can trigger a reload.
            exports.forEach { e -> CardBox { ExportJobContent(e, existingState, ctx, infoState, scope, repo, refreshState); Unit } }
        }

        Spacer(Modifier.height(Dimens.s6))
    }
}

/**
 * These setters write straight into the holder; Compose recomposes every reader of that state.
 */
internal fun setRefresh(state: MutableIntState, i: Int) { state.intValue = i }

private fun setResultPath(state: MutableState<String?>, s: String?) { state.value = s }

private fun setError(state: MutableState<String?>, s: String?) { state.value = s }

internal fun setNotice(state: MutableState<String?>, s: String?) { state.value = s }

// The readers and writers for the export screen's state, and the start, open and share actions
// for the exported PDF. openPdf and sharePdf stand in AnalysisPages.kt; setRefresh,
// setResultPath, setError and setNotice above.

internal fun readRefresh(state: MutableIntState) = state.intValue

internal fun readQuestions(state: MutableState<List<Question>>) = state.value

private fun readJobs(state: MutableState<List<ExportJob>>) = state.value

internal fun readSelected(state: MutableState<Set<String>>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readAnswer(state: MutableState<Boolean>) = state.value

internal fun writeAnswer(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readAnalysis(state: MutableState<Boolean>) = state.value

internal fun writeAnalysis(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readLines(state: MutableIntState) = state.intValue

internal fun readFont(state: MutableIntState) = state.intValue

internal fun readHeader(state: MutableState<Boolean>) = state.value

internal fun writeHeader(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readIndex(state: MutableIntState) = state.intValue

private fun readExporting(state: MutableState<Boolean>) = state.value

private fun writeExporting(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readResultPath(state: MutableState<String?>) = state.value

private fun readError(state: MutableState<String?>) = state.value

private fun readNotice(state: MutableState<String?>) = state.value

/**
 * Validates, clears the previous outcome, takes a snapshot of the options and launches the export.
 * All state changes go through the holders, so the screen sees them on its next recomposition.
 */
internal fun startExport(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    questions: MutableState<List<Question>>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    resultPath: MutableState<String?>,
    answer: MutableState<Boolean>,
    analysis: MutableState<Boolean>,
    lines: MutableIntState,
    font: MutableIntState,
    header: MutableState<Boolean>,
    ctx: Context,
    repo: Repo,
    refresh: MutableIntState,
) {
    // A second call during a running export returns with nothing changed.
    if (readExporting(exporting)) return
    val list = readQuestions(questions)
    // An empty list only sets a notice; the exporting flag is never raised.
    if (list.isEmpty()) {
        setNotice(notice, "当前没有可导出的错题")
        return
    }
    // The flag is raised synchronously, before the launch, so a quick second tap is already
    // rejected. The old error, path and notice are cleared so results from an earlier run don't
    // stay on screen.
    writeExporting(exporting, true)
    setError(error, null)
    setResultPath(resultPath, null)
    setNotice(notice, null)
    // The options are read twice from the same holders, once as a JSON string with format pdf and
    // once as PdfOptions; both are taken now, so option changes after the tap don't affect this
    // export.
    val params = JSONObject()
        .put("answer", readAnswer(answer))
        .put("analysis", readAnalysis(analysis))
        .put("lines", readLines(lines))
        .put("font", readFont(font))
        .put("header", readHeader(header))
        .put("format", "pdf")
        .toString()
    val options = PdfOptions(
        includeAnswer = readAnswer(answer),
        includeAnalysis = readAnalysis(analysis),
        blankLines = readLines(lines),
        fontIdx = readFont(font),
        headerFooter = readHeader(header),
    )
    scope.launch {
        // exportPdf runs on the IO dispatcher; execution then resumes on the scope's own context
        // to update the state.
        val result = withContext(Dispatchers.IO) {
            exportPdf(list, ctx, options, repo, params)
        }
        // The flag is cleared before the outcome is checked, so it drops on success and on failure
        // alike.
        writeExporting(exporting, false)
        result.getOrNull()?.let { (path, size) ->
            setResultPath(resultPath, path)
            // Integer division rounds down: a size of 153600 gives 150 KB, and anything under 1024
            // shows 0 KB.
            val kb = size / 1024
            setNotice(notice, "导出完成（$kb KB）")
            // Incrementing the counter makes the screen reload its history, so the new job
            // appears.
            setRefresh(refresh, readRefresh(refresh) + 1)
        }
        // A failure without a message falls back to the code E1014, which the screen may then show
        // through ErrorCatalog.
        result.exceptionOrNull()?.let { setError(error, it.message ?: "E1014") }
    }
}

/**
 * Any exception from openPdf becomes a notice, using its message or a no-reader fallback; on
 * success the notice is left as it was.
 */
internal fun tryOpen(ctx: Context, notice: MutableState<String?>, path: String) {
    val result = runCatching { openPdf(ctx, path) }
    if (result.isFailure) {
        val reason = result.exceptionOrNull()?.message ?: "没有可用的 PDF 阅读器"
        setNotice(notice, "无法打开：$reason")
    }
}

/**
 * Works like tryOpen, but for sharePdf and with a no-app fallback message.
 */
internal fun tryShare(ctx: Context, notice: MutableState<String?>, path: String) {
    val result = runCatching { sharePdf(ctx, path) }
    if (result.isFailure) {
        val reason = result.exceptionOrNull()?.message ?: "没有可用的应用"
        setNotice(notice, "无法分享：$reason")
    }
}
