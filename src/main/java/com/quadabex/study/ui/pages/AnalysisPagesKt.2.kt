package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file is one part of the file-level declarations of the analysis pages. It holds the
// readers and writers for the export screen's state, and the start, open and share actions
// for the exported PDF. Members used here but declared in other parts:
//   private fun openPdf(ctx: Context, path: String)
//   private fun sharePdf(ctx: Context, path: String)
//   internal fun setRefresh(state: MutableIntState, i: Int)
//   private fun setResultPath(state: MutableState<String?>, s: String?)
//   private fun setError(state: MutableState<String?>, s: String?)
//   internal fun setNotice(state: MutableState<String?>, s: String?)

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
    // A tap while an export is running does nothing, so only one export job runs at a time.
    if (readExporting(exporting)) return
    val list = readQuestions(questions)
    // An empty list returns before the exporting flag is set, so the flag is never left true
    // without a job.
    if (list.isEmpty()) {
        setNotice(notice, "当前没有可导出的错题")
        return
    }
    // Earlier error, path and notice are cleared first so a result from a previous export is not
    // shown beside the new one.
    writeExporting(exporting, true)
    setError(error, null)
    setResultPath(resultPath, null)
    setNotice(notice, null)
    // Options are read once here, so toggles changed during the export do not affect this job.
    val params = JSONObject()
        .put("answer", readAnswer(answer))
        .put("analysis", readAnalysis(analysis))
        .put("lines", readLines(lines))
        .put("font", readFont(font))
        .put("header", readHeader(header))
        .put("format", "pdf")
        .toString()
    val options = PdfOptions(
        answer = readAnswer(answer),
        analysis = readAnalysis(analysis),
        lines = readLines(lines),
        font = readFont(font),
        header = readHeader(header),
    )
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            exportPdf(list, ctx, options, repo, params)
        }
        // The flag is cleared before the result is shown, for success and for a returned failure
        // alike.
        writeExporting(exporting, false)
        result.getOrNull()?.let { (path, size) ->
            setResultPath(resultPath, path)
            // Integer division truncates: 1536 bytes shows as 1 KB, and files under 1024 bytes
            // show as 0 KB.
            val kb = size / 1024
            setNotice(notice, "导出完成（$kb KB）")
            // The refresh counter only goes up after a successful export.
            setRefresh(refresh, readRefresh(refresh) + 1)
        }
        // A failure with no message shows the fixed code instead of an empty error.
        result.exceptionOrNull()?.let { setError(error, it.message ?: "E1014") }
    }
}

internal fun tryOpen(ctx: Context, notice: MutableState<String?>, path: String) {
    // A failure to open is reported as a notice rather than thrown to the caller.
    val result = runCatching { openPdf(ctx, path) }
    if (result.isFailure) {
        val reason = result.exceptionOrNull()?.message ?: "没有可用的 PDF 阅读器"
        setNotice(notice, "无法打开：$reason")
    }
}

internal fun tryShare(ctx: Context, notice: MutableState<String?>, path: String) {
    val result = runCatching { sharePdf(ctx, path) }
    if (result.isFailure) {
        val reason = result.exceptionOrNull()?.message ?: "没有可用的应用"
        setNotice(notice, "无法分享：$reason")
    }
}
