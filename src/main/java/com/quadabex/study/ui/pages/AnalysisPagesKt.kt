package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Question
import com.quadabex.study.ui.components.ErrorCatalog
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorBlock
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SectionTitle
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun P25ExportScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var refresh by remember { mutableIntStateOf(0) }
    var questions by remember { mutableStateOf<List<Question>>(emptyList()) }
    var exports by remember { mutableStateOf<List<ExportJob>>(emptyList()) }
    var existing by remember { mutableStateOf<Set<String>>(emptySet()) }
    var loading by remember { mutableStateOf(true) }

    // 导出选项
    var includeAnswers by remember { mutableStateOf(true) }
    var includeAnalysis by remember { mutableStateOf(true) }
    var blankLines by remember { mutableIntStateOf(6) }
    var fontIdx by remember { mutableIntStateOf(1) }
    var headerFooter by remember { mutableStateOf(true) }
    var formatIdx by remember { mutableIntStateOf(0) }

    var exporting by remember { mutableStateOf(false) }
    var resultPath by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }

    // Reloads questions, export history and existing files whenever refresh changes
    LaunchedEffect(refresh) {
        loading = true
        // The load runs on the IO dispatcher, and its three callbacks write the results into the
        // questions, exports and existing states.
        withContext(Dispatchers.IO) { loadExports(repo, { questions = it }, { exports = it }, { existing = it }) }
        loading = false
    }

    PageScaffold(
        title = "导出错题卷",
        onBack = { nav.popBackStack() }
    ) {
        // While loading, only the spinner is drawn, and the return skips every section below it.
        if (loading) { LoadingBlock(); return@PageScaffold }

        SectionTitle("导出范围")
        CardBox {
            exportRangeContent(questions = questions, nav = nav)
        }

        SectionTitle("选项")
        CardBox {
            exportOptionsContent(
                includeAnswers = includeAnswers,
                includeAnalysis = includeAnalysis,
                blankLinesState = { blankLines },
                setBlankLines = { blankLines = it },
                fontIdxState = { fontIdx },
                setFontIdx = { fontIdx = it },
                headerFooter = headerFooter
            )
        }

        SectionTitle("格式")
        CardBox {
            exportFormatContent(formatIdx = formatIdx) { info = it }
        }

        PrimaryButton(
            text = if (exporting) "正在生成…" else "开始导出",
            enabled = !exporting && questions.isNotEmpty(),
            onClick = { exportAction(scope, exporting, { exporting = it }, questions, { info = it }, { error = it }, { resultPath = it }, includeAnswers, includeAnalysis, blankLines, fontIdx, headerFooter, ctx, repo) { refresh++ } }
        )
        if (exporting) LoadingBlock("正在排版并写入 PDF…")

        info?.let { Hint(it) }
        error?.let {
            // Errors that ErrorCatalog recognizes as codes get an ErrorBlock that can open the
            // error page. Other messages fall back to a plain ErrorCard. Both retry with the
            // current options.
            if (ErrorCatalog.isCode(it)) {
                ErrorBlock(it, onRetry = { retryExportFromError(scope, exporting, { exporting = it }, questions, { info = it }, { error = it }, { resultPath = it }, includeAnswers, includeAnalysis, blankLines, fontIdx, headerFooter, ctx, repo) { refresh++ } }, onOpenErrorPage = { openErrorPage(nav, it) })
            } else {
                ErrorCard(it, onRetry = { retryExportFromCard(scope, exporting, { exporting = it }, questions, { info = it }, { error = it }, { resultPath = it }, includeAnswers, includeAnalysis, blankLines, fontIdx, headerFooter, ctx, repo) { refresh++ } })
            }
        }

        // The result card appears only once an export has set resultPath.
        resultPath?.let { p ->
            CardBox {
                exportResultCard(p, ctx) { info = it }
            }
        }

        SectionTitle("导出记录")
        if (exports.isEmpty()) {
            CardBox { EmptyState("还没有导出过文件", null) }
        } else {
            // Each row receives the existing set along with its job.
            exports.forEach { e -> CardBox { exportJobRow(e, existing, ctx, { info = it }, scope, repo) { refresh++ }; Unit } }
        }

        Spacer(Modifier.height(Dimens.S6))
    }
}
