/*
 * Loads a mistake-analysis overview for the chosen time range and subject, and lets the user hide
 * signals, review their questions and request an AI analysis. One keyed effect loads the overview,
 * subject list, saved report, hidden-signal set and model availability together on the IO
 * dispatcher. Its result seeds separate state holders that the UI then edits on its own. Changing
 * the hidden set is written through the store and bumps `reload`, which reruns the full load. A
 * finished AI task only rereads the report. The signal, hidden-list and confirmation dialogs each
 * open while their state is set and close when it is cleared.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.Capability
import com.quadabex.study.analysis.AnalysisKind
import com.quadabex.study.analysis.AnalysisOverview
import com.quadabex.study.analysis.AnalysisReport
import com.quadabex.study.analysis.AnalysisScope
import com.quadabex.study.analysis.AnalysisSignal
import com.quadabex.study.analysis.MistakeAnalysisStore
import com.quadabex.study.app
import com.quadabex.study.data.Subject
import com.quadabex.study.nav.R
import com.quadabex.study.ui.components.AiTaskStatus
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.rememberAiTask
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.Shapes
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 错题分析页：按范围（近7天/近30天/全部）和学科读出规则层概览（信号、补强清单、14 天分布、
 * 本周与上周正确率），可暂不关注某条信号、按信号复习原题，并可把抽样题交给 AI 生成综合分析；
 * 数据未变化时直接显示已保存的报告。
 */
@Composable
fun P17AnalysisScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val store = remember(repo) { MistakeAnalysisStore(repo) }
    val coroutines = rememberCoroutineScope()
    val tab = remember(calculation = tabState)
    val range = remember(calculation = rangeState)
    val subjectId = remember(calculation = subjectIdState)
    val causeView = remember(calculation = causeViewInitializer)
    val message = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<AnalysisSignal?>(null) }
    val dismissed = remember { mutableStateOf<Set<String>>(emptySet()) }
    val hiddenOpen = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf<AnalysisReport?>(null) }
    val hasAi = remember { mutableStateOf<Boolean?>(null) }
    val confirmation = remember { mutableStateOf<AnalysisOverview?>(null) }
    var loaded by remember { mutableStateOf<AnalysisLoaded?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Rebuilt on every composition from the range and subject state, so the load effect below
    // restarts whenever this value compares unequal to the previous key.
    val scope = AnalysisScope(subjectId.value, range.intValue)
    val task = rememberAiTask(scope.owner)
    // A task counts as running only while it exists and its state is not terminal. This flag
    // drives the AI section's status and buttons.
    val running = task != null && !task.state.terminal

    // Keyed on both `scope` and `reload`, so either a new range or subject or an explicit
    // `reload++` reloads everything. `loaded` is not cleared first, so the old data stays on
    // screen until the new load succeeds or fails.
    LaunchedEffect(scope, reload) {
        error = null
        runCatching {
            withContext(Dispatchers.IO) {
                // All five reads share one `runCatching`, so one failing read discards the whole
                // result and only `error` is set.
                AnalysisLoaded(store.load(scope), repo.subjects(), store.report(scope), store.dismissed(), app.brain.hasAi(Capability.ANALYZE))
            }
        }.onSuccess {
            // The report, hidden set and AI flag are copied into their own holders so the UI and
            // the task effect can change them. `loaded.dismissed` keeps the stored set as the
            // baseline for the hide effect.
            loaded = it; report.value = it.report; dismissed.value = it.dismissed; hasAi.value = it.hasAi
        }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "读取分析数据失败" }
    }
    // A finished analysis task has saved its report; read it back.
    LaunchedEffect(task?.state) {
        // Runs only when the task state changes. It rereads the saved report for the scope
        // captured at launch and leaves the rest of the overview untouched.
        if (task?.state == AiTaskState.DONE) report.value = withContext(Dispatchers.IO) { store.report(scope) }
    }
    // Hiding or restoring a signal is stored, then the overview is rebuilt without it.
    LaunchedEffect(dismissed.value) {
        // Before the first successful load there is no baseline, so nothing is written.
        val before = loaded?.dismissed ?: return@LaunchedEffect
        val now = dismissed.value
        // After a load copies the stored set into `dismissed`, the two sets are equal, so this
        // effect does nothing and no write-back loop occurs.
        if (now == before) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            // Only signals whose membership differs between the two sets are written, with their
            // new hidden flag. Example: before {a}, now {b} writes a as shown and b as hidden. Ids
            // missing from the loaded overview are never written.
            loaded?.overview?.signals.orEmpty().filter { (it.id in now) != (it.id in before) }
                .forEach { hideSignal(store, it, it.id in now) }
        }
        // The reload refreshes `loaded.dismissed`, which becomes the baseline for the next change.
        reload++
    }

    PageScaffold("错题分析", onBack = { nav.popBackStack() }, scrollable = false) {
        // Segment positions map to day counts 7, 30 and 0 for the "全部" option. Tapping a segment
        // stores the matching count in `range`.
        val days = listOf(7, 30, 0)
        SegRow(listOf("近7天", "近30天", "全部"), days.indexOf(range.intValue)) { range.intValue = days[it] }
        val subjects = loaded?.subjects.orEmpty()
        if (subjects.isNotEmpty()) {
            // A "全部学科" entry is prepended to the loaded subjects. Picking it stores its id in
            // `subjectId` like any other entry.
            KpSubjectSelector(listOf(Subject("", "", "全部学科", "", -1)) + subjects, subjectId.value) { subjectId.value = it.id }
        }
        SegRow(listOf("补强建议", "分类", "进展"), tab.intValue) { tab.intValue = it }
        val data = loaded
        when {
            // An error takes precedence over data, so a failed reload hides a list that loaded
            // earlier. The loading block appears only before the first success.
            error != null -> ErrorCard(error!!)
            data == null -> LoadingBlock()
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(Dimens.s2),
                content = P17ListContent(
                    data.overview, message, tab, selected, dismissed, hiddenOpen, running, task,
                    report, hasAi, nav, confirmation, causeView, scope,
                ),
            )
        }
    }

    // The dialog stays open while `startReview` or `firstLiveQuestion` runs on IO and closes only
    // after the call returns.
    selected.value?.let { signal ->
        SignalDialog(
            signal, loaded?.overview, signal.id in dismissed.value,
            onClose = { selected.value = null },
            onReview = {
                coroutines.launch {
                    // A blank session id is treated as "all these questions were deleted", and no
                    // navigation happens.
                    val sid = withContext(Dispatchers.IO) { startReview(store, signal) }
                    selected.value = null
                    if (sid.isBlank()) message.value = "这些题已删除，无法复习" else nav.navigate(R.reviewRun(sid))
                }
            },
            onOpenFirst = {
                coroutines.launch {
                    // A null result means none of the signal's questions still exists, so a
                    // message is shown instead of the detail page.
                    val q = withContext(Dispatchers.IO) { firstLiveQuestion(signal, repo) }
                    selected.value = null
                    if (q == null) message.value = "这些题已删除" else nav.navigate(R.detail(q.id))
                }
            },
            onToggleHidden = {
                dismissed.value = if (signal.id in dismissed.value) dismissed.value - signal.id else dismissed.value + signal.id
                selected.value = null
            },
            nav = nav,
        )
    }
    // Controlled only by `hiddenOpen`. It lists the signals in the current overview whose ids are
    // in the hidden set.
    if (hiddenOpen.value) {
        val hidden = loaded?.overview?.signals.orEmpty().filter { it.id in dismissed.value }
        AlertDialog(
            onDismissRequest = hiddenOpen.clearHiddenAction(),
            title = { Text("已暂不关注") },
            text = {
                Column {
                    hidden.forEach { s ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${s.title}（${s.subject}）", Modifier.weight(1f))
                            // Restoring edits `dismissed`, which triggers the write-back effect.
                            // The dialog stays open, and the row drops out on the next
                            // recomposition.
                            TextButton(onClick = { dismissed.value = dismissed.value - s.id }) { Text("恢复") }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = hiddenOpen.clearHiddenAction()) { Text("关闭") } },
        )
    }
    // Sending starts only from this dialog. It clears the confirmation first, then passes the
    // scope and the overview's fingerprint to `app.userAi.analyze`.
    confirmation.value?.let { overview ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            title = { Text("AI 分析") },
            text = { Text("将把${scope.period}内按补强优先级选取的 ${overview.sample.size} 道题摘要发送给模型，生成总结与易错点。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmation.value = null
                    app.userAi.analyze(scope, overview.fingerprint)
                }) { Text("开始分析") }
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }) { Text("取消") } },
        )
    }
}

/** 信号详情：理由、涉及的题，复习原题、打开第一题、暂不关注或恢复。 */
@Composable
private fun SignalDialog(
    signal: AnalysisSignal,
    overview: AnalysisOverview?,
    hidden: Boolean,
    onClose: () -> Unit,
    onReview: () -> Unit,
    onOpenFirst: () -> Unit,
    onToggleHidden: () -> Unit,
    nav: NavHostController,
) {
    // Ids that are absent from the overview, or any id when the overview is null, are skipped, so
    // fewer than five stem lines may appear.
    val byId = overview?.questions.orEmpty().associateBy { it.id }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(signal.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.s1)) {
                Text(signal.reason, fontSize = TextSizes.aux)
                signal.questionIds.take(5).forEach { id ->
                    byId[id]?.let { Text("· ${it.stemPlain.take(40)}", fontSize = TextSizes.note, maxLines = 2) }
                }
                // The AI report signal carries no question ids, so it never gets the review or
                // open buttons.
                if (signal.questionIds.isNotEmpty()) {
                    TextButton(onClick = onReview) { Text("复习这 ${signal.questionIds.size} 道原题") }
                    TextButton(onClick = onOpenFirst) { Text("打开第一题") }
                }
                // The AI report signal also has kind UNCLASSIFIED, so it is excluded by id. Only
                // rule-level unclassified signals offer the jump to the mistake book.
                if (signal.kind == AnalysisKind.UNCLASSIFIED && signal.id != AnalysisIds.SIGNAL_AI_REPORT) {
                    OutlinedButton(onClick = NavigateAction(nav), shape = analysisShape) { Text("去绑定错题") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        dismissButton = {
            if (signal.id != AnalysisIds.SIGNAL_AI_REPORT) TextButton(onClick = onToggleHidden) { Text(if (hidden) "恢复关注" else "暂不关注") }
        },
    )
}

/** 分析页控件的统一圆角。 */
internal val analysisShape = Shapes.button

/** 规则层之外的固定信号 id。 */
internal object AnalysisIds { const val SIGNAL_AI_REPORT = "ai:report" }

/** AI 综合判断的优先级，高于任何规则信号。 */
internal object AnalysisPriority { const val AI = 1000 }

/** 列表键：同一 id 在不同类别下不会相撞。 */
internal fun AnalysisSignal.scopeKey() = "${kind.name}:$id"

/** AI 报告本身作为一条可打开的信号。 */
internal fun aiReportSignal(id: String, updatedAt: Long?) = AnalysisSignal(
    id = AnalysisIds.SIGNAL_AI_REPORT, title = "AI 综合判断", subject = "", kind = AnalysisKind.UNCLASSIFIED,
    questionIds = emptyList(), repeated = 0, failures = 0, mastery = 0, priority = AnalysisPriority.AI,
    reason = "来源：AI 报告\n快照：$id\n更新时间：${updatedAt?.let { com.quadabex.study.util.Dates.relative(it) } ?: "—"}\n" +
        "AI 读取规则层证据摘要，只写综合判断、临时结论、依据、不确定性和下一步建议。规则卡片仍是证据入口。",
)

/** 去错题本给题目补知识点。 */
internal class NavigateAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() { nav.navigate(R.BOOK) }
}

/** 去模型绑定页配置分析模型。 */
internal class AiNavAction(private val nav: NavHostController) : () -> Unit {
    /**
     * `launchSingleTop` keeps repeated taps from stacking a second bindings page on top of an
     * existing one.
     */
    override fun invoke() { nav.navigate(R.BINDINGS) { launchSingleTop = true } }
}

/** 打开 AI 报告对应的信号。 */
internal class SelectSignal(private val selected: MutableState<AnalysisSignal?>) : (String) -> Unit {
    /**
     * The id becomes the snapshot line of the signal's reason. With `updatedAt` null, the update
     * time shows as "—".
     */
    override fun invoke(id: String) { selected.value = aiReportSignal(id, null) }
}

/**
 * As an expression with no else branch, this `when` must cover every kind, so adding a kind
 * requires a label here.
 */
private fun kindLabel(kind: AnalysisKind) = when (kind) {
    AnalysisKind.KNOWLEDGE -> "知识点"
    AnalysisKind.CAUSE -> "错因"
    AnalysisKind.REPEATED -> "反复出错"
    AnalysisKind.UNCLASSIFIED -> "待梳理"
}

@Composable
internal fun Message(text: String, onDismiss: () -> Unit) {
    Card(shape = analysisShape) {
        Row(Modifier.fillMaxWidth().padding(start = Dimens.s3), verticalAlignment = Alignment.CenterVertically) {
            // The weighted text takes the remaining width, which keeps the close icon pinned at
            // the end.
            Text(text, Modifier.weight(1f), fontSize = TextSizes.aux)
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭提示") }
        }
    }
}

/** 一条信号：标题、学科与类别、理由、题数与掌握度。 */
@Composable
internal fun AnalysisSignalRow(signal: AnalysisSignal, onClick: () -> Unit) {
    // The whole card is the click target, not just the title.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = analysisShape) {
        Column(Modifier.padding(Dimens.s3)) {
            Text(signal.title, fontWeight = FontWeight.SemiBold, fontSize = TextSizes.body)
            Text("${signal.subject} · ${kindLabel(signal.kind)} · ${signal.questionIds.size} 题 · 掌握 ${signal.mastery}/4",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note)
            Text(signal.reason, fontSize = TextSizes.aux)
        }
    }
}

@Composable
internal fun TransparentSignalCard(signal: AnalysisSignal, onOpen: () -> Unit) = AnalysisSignalRow(signal, onOpen)

@Composable
internal fun RecommendationCard(signal: AnalysisSignal, dismissed: Boolean, hidden: Boolean, onOpen: () -> Unit, onHide: () -> Unit) {
    Column {
        AnalysisSignalRow(signal, onOpen)
        // When `hidden` is true the toggle is omitted entirely. Otherwise its label follows
        // `dismissed`.
        if (!hidden) TextButton(onClick = onHide) { Text(if (dismissed) "恢复关注" else "暂不关注") }
    }
}

/** 最优先的一条补强项。 */
@Composable
internal fun AnalysisPriority(signal: AnalysisSignal, onClick: () -> Unit) {
    Column {
        // The right side shows the raw priority number. The AI report signal always carries 1000.
        AnalysisHeading("优先补强", "优先级 ${signal.priority}")
        AnalysisSignalRow(signal, onClick)
    }
}

@Composable
internal fun AnalysisNote(icon: ImageVector, title: String, text: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = Dimens.s2), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.padding(end = Dimens.s2), tint = MaterialTheme.colorScheme.primary)
        Column {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(text, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun AnalysisHeading(title: String, count: String) {
    Row(Modifier.fillMaxWidth().padding(top = Dimens.s2), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = TextSizes.section)
        Text(count, fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun LazyItemScope.firstRecommendation(
    overview: AnalysisOverview,
    selected: MutableState<AnalysisSignal?>,
    dismissed: MutableState<Set<String>>,
) = TopSignalItem(overview, selected, dismissed)(this)

@Composable
internal fun LazyItemScope.InsightFooter(scope: AnalysisScope, overview: AnalysisOverview) =
    AnalysisSummaryItem(scope, overview)(this)

@Composable
internal fun ListPageSectionHeader(tag: String) {
    // The caller supplies the test tag, which lets UI tests locate this header.
    Text("其他补强项", Modifier.testTag(tag), fontWeight = FontWeight.SemiBold, fontSize = TextSizes.section)
}

@Composable
internal fun OneRecommendationHint() {
    Text("目前只有上面这一项需要优先补强。", fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun HiddenRecommendations(open: MutableState<Boolean>) {
    TextButton(onClick = { open.value = true }) { Text("查看已暂不关注的项") }
}

/** 概览：题量、反复出错、待验证、未标错因、未关联知识点，以及近 7 天与前 7 天正确率。 */
@Composable
internal fun InsightOverview(overview: AnalysisOverview) {
    Card(Modifier.fillMaxWidth(), shape = analysisShape) {
        Column(Modifier.padding(Dimens.s3)) {
            Text("范围内 ${overview.questions.size} 道题", fontWeight = FontWeight.SemiBold)
            Text("反复出错 ${overview.repeated} · 待验证 ${overview.unverified} · 未标错因 ${overview.unlabelled} · 未关联知识点 ${overview.unclassified}",
                fontSize = TextSizes.note)
            Text(accuracyLine(overview), fontSize = TextSizes.note)
        }
    }
}

/**
 * A null percent shows as "—". A null change adds no suffix. Example: 70, 60 and change 10 give
 * "近7天正确率 70%（n 次），前7天 60%，提升 10 个百分点".
 */
private fun accuracyLine(overview: AnalysisOverview): String {
    val now = overview.current.percent?.let { "$it%" } ?: "—"
    val before = overview.previous.percent?.let { "$it%" } ?: "—"
    // Zero counts as an increase ("提升 0"). A negative change is shown as a positive drop, so -5
    // reads "下降 5 个百分点".
    val change = overview.change?.let { if (it >= 0) "，提升 $it 个百分点" else "，下降 ${-it} 个百分点" } ?: ""
    return "近7天正确率 $now（${overview.current.sample} 次），前7天 $before$change"
}

@Composable
internal fun ClassificationMode(causeView: MutableState<Boolean>) {
    // Segment 1 is the cause view. Any other index switches back to the knowledge-point view.
    SegRow(listOf("按知识点", "按错因"), if (causeView.value) 1 else 0) { causeView.value = it == 1 }
}

@Composable
internal fun OverviewList(overview: AnalysisOverview, causeView: MutableState<Boolean>) {
    // Shows the unlabelled count in cause view and the unclassified count otherwise, matching the
    // selected mode.
    Text(
        if (causeView.value) "${overview.unlabelled} 道题还没有标错因" else "${overview.unclassified} 道题还没有关联知识点",
        fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun ClassificationEmpty(causeView: MutableState<Boolean>) {
    Text(if (causeView.value) "这个范围还没有按错因归类的题" else "这个范围还没有按知识点归类的题", fontSize = TextSizes.aux)
}

@Composable
internal fun ProgressPanel(overview: AnalysisOverview) {
    Row(Modifier.fillMaxWidth()) {
        MetricCard("近7天正确率", overview.current.percent?.let { "$it%" } ?: "—", Modifier.weight(1f))
        MetricCard("前7天正确率", overview.previous.percent?.let { "$it%" } ?: "—", Modifier.weight(1f))
        // Only positive values get an explicit plus, so 8, 0 and -3 show as "+8", "0" and "-3". A
        // null change shows "—".
        MetricCard("变化", overview.change?.let { if (it > 0) "+$it" else "$it" } ?: "—", Modifier.weight(1f))
    }
}

/** 近 14 天每天独立作答的答对 / 答错次数。 */
@Composable
internal fun ProgressChart(overview: AnalysisOverview) {
    Column {
        Text("近14天答对", fontSize = TextSizes.note)
        // Each bar series holds one value per entry in `overview.days`, in list order. Correct and
        // wrong counts are drawn as two separate series.
        MiniBars(overview.days.map { it.correct }, Color(0xFF81C784))
        Text("近14天答错", fontSize = TextSizes.note)
        MiniBars(overview.days.map { it.wrong }, Color(0xFFE57373))
    }
}

@Composable
internal fun SamplesHint() {
    Text("正确率只统计独立作答（没看答案、没求助）的复习记录；两段都满 3 次才比较变化。",
        fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun AdjustActions(nav: NavHostController) {
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.s2)) {
        OutlinedButton(onClick = { nav.navigate(R.REVIEW_PLAN) }, shape = analysisShape) { Text("去复习") }
        OutlinedButton(onClick = { nav.navigate(R.KPMAP) }, shape = analysisShape) { Text("知识点图谱") }
        OutlinedButton(onClick = { nav.navigate(R.STATS) }, shape = analysisShape) { Text("学习统计") }
    }
}

/**
 * Unwraps both state holders at call time, so the section receives plain values read during this
 * composition.
 */
@Composable
internal fun AiPanel(
    overview: AnalysisOverview,
    running: Boolean,
    task: AiTaskSnapshot?,
    report: MutableState<AnalysisReport?>,
    hasAi: MutableState<Boolean?>,
    onOpenAi: () -> Unit,
    onAnalyze: () -> Unit,
    onOpenReport: (String) -> Unit,
) = AnalysisAiSection(overview, report.value, hasAi.value, running, task, onOpenAi, onAnalyze, onOpenReport)

/**
 * AI 综合分析：显示保存的报告（总结与易错点）；数据指纹与报告一致时沿用报告，不再请求模型，
 * 否则可确认后重新分析。
 */
@Composable
internal fun AnalysisAiSection(
    overview: AnalysisOverview,
    report: AnalysisReport?,
    hasAi: Boolean?,
    running: Boolean,
    task: AiTaskSnapshot?,
    onOpenAi: () -> Unit,
    onAnalyze: () -> Unit,
    onOpenReport: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth(), shape = analysisShape) {
        Column(Modifier.padding(Dimens.s3), verticalArrangement = Arrangement.spacedBy(Dimens.s1)) {
            Text("AI 综合分析", fontWeight = FontWeight.SemiBold, fontSize = TextSizes.section)
            // Fresh only when a saved report exists and its fingerprint matches the current
            // overview. A null report is never fresh.
            val fresh = report != null && report.fingerprint == overview.fingerprint
            if (report != null) {
                Text(report.content.optString("summary"), fontSize = TextSizes.aux)
                val points = report.content.optJSONArray("weakPoints")
                // A missing `weakPoints` array gives zero iterations, so the `!!` below runs only
                // when `points` is non-null.
                for (i in 0 until (points?.length() ?: 0)) {
                    val p = points!!.getJSONObject(i)
                    // The count is the length of each point's `questionIds` array. A point without
                    // one shows "0 题".
                    Text("· ${p.optString("title")}（${p.optJSONArray("questionIds")?.length() ?: 0} 题）", fontWeight = FontWeight.Medium)
                    // Cause and advice are joined and trimmed, so a missing field leaves no stray
                    // space.
                    Text("${p.optString("cause")} ${p.optString("advice")}".trim(), fontSize = TextSizes.note)
                }
                Text(if (fresh) "数据未变化，显示已保存的分析" else "数据已变化，可重新分析",
                    fontSize = TextSizes.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Passes the report's fingerprint, which the caller can turn into the AI report
                // signal.
                TextButton(onClick = { onOpenReport(report.fingerprint) }) { Text("查看依据") }
            }
            when {
                // Checked first, so a confirmed lack of a model hides both the task status and the
                // analyze button. A null value, before loading finishes, falls through to the
                // later branches.
                hasAi == false -> {
                    Text("还没有可用于错题分析的模型", fontSize = TextSizes.aux)
                    TextButton(onClick = onOpenAi) { Text("去配置") }
                }
                running -> AiTaskStatus(task)
                !fresh -> {
                    // A stale or missing report offers analysis, but the button stays disabled
                    // below three sampled questions. A fresh report with no running task shows no
                    // button at all.
                    Button(onClick = onAnalyze, enabled = overview.sample.size >= 3, shape = analysisShape) {
                        Text(if (report == null) "AI 分析" else "重新分析")
                    }
                    if (overview.sample.size < 3) Text("至少需要 3 道题才能分析", fontSize = TextSizes.note)
                }
            }
            // Evaluated apart from the `when` above, so a failed task's status shows beside
            // whichever branch was chosen, whenever no task is running.
            if (!running && task?.state == AiTaskState.FAILED) AiTaskStatus(task)
        }
    }
}
