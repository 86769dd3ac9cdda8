/*
 * This file runs practice from choosing a scope, through answering questions one at a time, to a
 * result summary. The scope screen loads subjects, knowledge points and weak points on IO, then
 * lets the user narrow the scope and choose type, count, difficulty and source. Creating a set
 * runs as a background task keyed by PRACTICE_TASK_OWNER; its result is a practice set id, and the
 * screen shows a waiting view while a task it has not yet acknowledged exists. The practice screen
 * turns set items into PracticeView objects and moves through them with shared MutableState:
 * submit either auto-judges or opens a judging panel, record saves the answer on IO, AI judging is
 * a task watched under a per-item key, and goNext clears the per-question state. The result screen
 * counts right, wrong and unanswered items.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskOutcome
import com.quadabex.study.ai.AiTaskSnapshot
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.app
import com.quadabex.study.data.Kp
import com.quadabex.study.data.PracticeItem
import com.quadabex.study.data.Repo
import com.quadabex.study.data.Subject
import com.quadabex.study.data.WeakPoint
import com.quadabex.study.nav.R
import com.quadabex.study.review.VariantCodec
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.ExerciseReadyBar
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LearningWaitingContent
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.parseQuestionOptions
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * This returns a new set with value removed if present, or added if absent. For example,
 * {"choice"}.toggle("fill") gives {"choice","fill"}, and toggling "choice" on that gives {"fill"}.
 */
internal fun <T> Set<T>.toggle(value: T): Set<T> = if (value in this) this - value else this + value

/** 生成练习的后台任务键；结果为练习集 id。 */
internal const val PRACTICE_TASK_OWNER = "practice:generate"
/**
 * This key is used by the waiting view and the ready bar, kept separate from the task key.
 */
private const val PRACTICE_WAITING_OWNER = "practice-scope"
/**
 * Each entry pairs the code stored in the scope with the chip label. Several types can be picked
 * at once.
 */
private val PRACTICE_TYPES = listOf("choice" to "选择", "fill" to "填空", "solution" to "解答")
/**
 * Count defaults to 3, the first entry.
 */
private val PRACTICE_COUNTS = listOf(3, 5, 10)
/**
 * This is read by index, and the screen starts at index 1, "medium".
 */
private val PRACTICE_DIFFICULTIES = listOf("easy" to "基础", "medium" to "中等", "hard" to "提高")
/**
 * This is read by index: 0 is AI, 1 is mixed and 2 is bank. The chip for index 1 is always
 * disabled, and index 2 is forced when no AI is configured.
 */
private val PRACTICE_SOURCES = listOf("ai" to "AI 出题", "mixed" to "混合", "bank" to "只用题库")

// ─── P14 练习范围 ─────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun P14PracticeScopeScreen(nav: NavHostController, kp: String, wp: String, ref: String) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val scope = rememberCoroutineScope()
    val subjects = remember { mutableStateOf<List<Subject>>(emptyList()) }
    val allKps = remember { mutableStateOf<List<Kp>>(emptyList()) }
    val weakPoints = remember { mutableStateOf<List<WeakPoint>>(emptyList()) }
    val hasAi = remember { mutableStateOf(false) }
    // cascade holds the stage, subject id, selected knowledge-point ids and the active level read
    // below.
    val cascade = remember { mutableStateOf(PracticeCascadeState()) }
    val types = remember { mutableStateOf(setOf("choice")) }
    val selectedWpIds = remember { mutableStateOf(emptySet<String>()) }
    val selectedCauseTitles = remember { mutableStateOf(emptySet<String>()) }
    val count = remember { mutableIntStateOf(3) }
    val difficultyIdx = remember { mutableIntStateOf(1) }
    // Source starts at index 0 (AI), and loading moves it to 2 when there is no AI.
    val sourceIdx = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    val startPending = remember { mutableStateOf(false) }
    val openedTaskId = remember { mutableStateOf("") }
    // A task whose id equals this value is treated as already handled, and the form is shown
    // instead of the waiting view.
    val acknowledgedTaskId = remember { mutableStateOf("") }
    // This counts interactions in the waiting content and is passed to the ready bar.
    val interactions = remember { mutableIntStateOf(0) }
    // This runs once per entry into the screen. Any exception during loading becomes the error
    // text instead of crashing the screen.
    LaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) {
                val init = loadP14Init(ref, repo, brain)
                subjects.value = init.subjects
                allKps.value = init.allKps
                weakPoints.value = init.weakPoints
                hasAi.value = init.hasAi
                // The kp argument is a comma list with blank parts dropped, so "a,,b" gives {a,
                // b}. These ids are merged with the reference question's subject and knowledge
                // points into the starting cascade.
                cascade.value = practiceCascadePreset(init.subjects, init.allKps, kp.split(',').filter(String::isNotBlank).toSet(),
                    init.referenceSubjectId, init.referenceKpIds)
                // Weak-point ids from the route are preselected only when the argument is not
                // blank.
                if (wp.isNotBlank()) selectedWpIds.value = wp.split(',').filter(String::isNotBlank).toSet()
                // This restores the stored id from settings, so a task recorded there does not
                // bring back the waiting view.
                acknowledgedTaskId.value = repo.settings.getString("learningContent.practiceStartedTask", "")
                // Without AI, only "只用题库" can be chosen, so the source jumps to index 2.
                if (!init.hasAi) sourceIdx.intValue = 2
            }
        }.onFailure { error.value = "练习范围读取失败：${it.message}" }
        // This is set even after a failure, so the form appears with the error hint instead of
        // loading forever.
        loaded.value = true
    }
    // This collects the latest snapshot of the practice task, which is null when there is none.
    val task by remember { app.aiTasks.observe(PRACTICE_TASK_OWNER) }.collectAsState()
    // The task is shown only until its id is acknowledged. Retry sets the acknowledged id, which
    // drops back to the form.
    val generationTask = task?.takeIf { it.id != acknowledgedTaskId.value }
    PageScaffold("练习", onBack = { nav.popBackStack() }) {
        // return@PageScaffold ends only this content lambda, leaving the scaffold and back button
        // in place.
        if (!loaded.value) {
            LoadingBlock()
            return@PageScaffold
        }
        // While a task is shown, the waiting view replaces the whole form.
        if (generationTask != null) {
            // Ready needs both DONE and a non-blank result, the set id. A DONE task with a blank
            // result counts as neither ready nor failed.
            val ready = generationTask.state == AiTaskState.DONE && generationTask.result.isNotBlank()
            // Both FAILED and STOPPED count as failure. The error line prefers the task's detail
            // text and falls back to its error code.
            val failed = generationTask.state == AiTaskState.FAILED || generationTask.state == AiTaskState.STOPPED
            LearningWaitingContent(
                owner = PRACTICE_WAITING_OWNER,
                ready = ready,
                topicIds = cascade.value.selectedKpIds,
                status = generationTask.detail.ifBlank { "正在准备题目" },
                error = if (failed) generationTask.detail.ifBlank { "题目准备未完成（${generationTask.error}）" } else null,
                onRetry = { acknowledgedTaskId.value = generationTask.id },
                onInteraction = { interactions.intValue++ },
            )
            // The ready bar gets the same ready flag and interaction count as the waiting content.
            // Its start handler receives the shared state it needs to open the set and record it
            // as acknowledged.
            ExerciseReadyBar(
                owner = PRACTICE_WAITING_OWNER,
                ready = ready,
                interactions = interactions.intValue,
                onStart = AutoStartPractice(generationTask, scope, startPending, nav, repo, openedTaskId, acknowledgedTaskId, PRACTICE_WAITING_OWNER, error),
            )
            if (error.value.isNotBlank()) Hint(error.value)
            return@PageScaffold
        }
        val st = cascade.value
        CardBox(title = "学段") {
            FlowRow {
                // Stages come from the subjects, deduplicated in first-seen order.
                subjects.value.map { it.stage }.distinct().forEach { stage ->
                    FilterChip(st.stage == stage, PracticeScopeChooseStage(cascade, selectedWpIds, selectedCauseTitles).let { { it(stage) } }, { Text(stage) })
                }
            }
        }
        // Subjects appear only after a stage is picked, filtered to that stage.
        if (st.stage.isNotBlank()) CardBox(title = "学科") {
            FlowRow {
                subjects.value.filter { it.stage == st.stage }.forEach { s ->
                    FilterChip(st.subjectId == s.id, { PracticeScopeChooseSubject(cascade, selectedWpIds, selectedCauseTitles)(s.id) }, { Text(s.name) })
                }
            }
        }
        // Knowledge points appear only after a subject is picked.
        if (st.subjectId.isNotBlank()) CardBox(title = "知识点") {
            if (st.activeLevel == CascadeLevel.COLLAPSED) {
                // The collapsed view lists the selected names joined by "、", or "不限" when nothing
                // is selected.
                Hint(allKps.value.filter { it.id in st.selectedKpIds }.joinToString("、") { it.name }.ifBlank { "不限" })
                TextLink("修改知识点", onClick = PracticeScopeEditKnowledgePoints(cascade))
            } else {
                FlowRow {
                    // Only knowledge points of the chosen subject are offered.
                    allKps.value.filter { it.subjectId == st.subjectId }.forEach { k ->
                        FilterChip(k.id in st.selectedKpIds, { PracticeScopeToggleKp(cascade)(k.id) }, { Text(k.name) })
                    }
                }
                TextLink("收起", onClick = PracticeScopeCollapse(cascade))
            }
        }
        val wps = weakPoints.value
        // The weak-point card is omitted entirely when there are none.
        if (wps.isNotEmpty()) CardBox(title = "薄弱点") {
            FlowRow {
                wps.forEach { w -> FilterChip(w.id in selectedWpIds.value, PracticeScopeToggleWeakPoint(w, selectedWpIds), { Text(w.title) }) }
            }
            // Cause chips come from distinct, non-blank cause texts. They are selected
            // independently of the weak points.
            val causes = wps.map { it.cause }.filter(String::isNotBlank).distinct()
            if (causes.isNotEmpty()) FlowRow {
                causes.forEach { c -> FilterChip(c in selectedCauseTitles.value, PracticeScopeToggleCauseTitle(c, selectedCauseTitles), { Text(c) }) }
            }
        }
        CardBox(title = "题型与数量") {
            // Type is multi-select, count is single-select by value, and difficulty is
            // single-select by index.
            FlowRow { PRACTICE_TYPES.forEach { (code, label) -> FilterChip(code in types.value, PracticeScopeToggleType(code, types), { Text(label) }) } }
            FlowRow { PRACTICE_COUNTS.forEach { c -> FilterChip(count.intValue == c, PracticeScopeSetCount(c, count), { Text("$c 道") }) } }
            FlowRow { PRACTICE_DIFFICULTIES.forEachIndexed { i, d -> FilterChip(difficultyIdx.intValue == i, PracticeScopeSetDifficulty(i, difficultyIdx), { Text(d.second) }) } }
            FlowRow {
                // enabled works out to: index 0 only with AI, index 1 never, index 2 always. With
                // hasAi false, only "只用题库" is selectable.
                PRACTICE_SOURCES.forEachIndexed { i, s ->
                    FilterChip(sourceIdx.intValue == i, PracticeScopeSetSource(i, sourceIdx), { Text(s.second) }, enabled = i != 1 && (i == 2 || hasAi.value))
                }
            }
            if (!hasAi.value) TextLink("配置 AI 后可以让 AI 出题", onClick = PracticeScopeOpenProviders(nav))
        }
        if (error.value.isNotBlank()) Hint(error.value)
        if (notice.value.isNotBlank()) Hint(notice.value)
        // The button is disabled while busy, and its handler receives the current task snapshot
        // along with every piece of form state.
        PrimaryButton(if (busy.value) "正在生成…" else "生成练习", enabled = !busy.value,
            onClick = PracticeScopeGenerate(ref, task, subjects, cascade, types, busy, error, notice, allKps, weakPoints,
                selectedWpIds, selectedCauseTitles, count, difficultyIdx, sourceIdx, hasAi, repo, brain))
    }
}

/** 按所选范围生成练习集：题库直接抽题，AI 出题走 Brain.generate（开了题库时先查题库）。 */
internal fun P14PracticeScopeScreenCreateSet(
    presetRef: String,
    generationTask: AiTaskSnapshot?,
    subjects: MutableState<List<Subject>>,
    cascade: MutableState<PracticeCascadeState>,
    types: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    allKps: MutableState<List<Kp>>,
    weakPoints: MutableState<List<WeakPoint>>,
    selectedWpIds: MutableState<Set<String>>,
    selectedCauseTitles: MutableState<Set<String>>,
    count: MutableIntState,
    difficultyIdx: MutableIntState,
    sourceIdx: MutableIntState,
    hasAi: MutableState<Boolean>,
    repo: Repo,
    brain: Brain,
    immediateRun: Boolean,
) {
    // A missing task passes, because null == false is false. A task that is still running blocks a
    // second start, and so does busy.
    if (busy.value || generationTask?.state?.terminal == false) return
    val st = cascade.value
    // The subject is resolved from the cascade's id. With none, the user is asked to pick a
    // subject first.
    val subject = subjects.value.firstOrNull { it.id == st.subjectId }
    if (subject == null) {
        error.value = "先选一个学科"
        return
    }
    error.value = ""
    // Knowledge points and weak points go to the repo and to Brain by name, not by id.
    val kpNames = allKps.value.filter { it.id in st.selectedKpIds }.map { it.name }
    val wpTitles = weakPoints.value.filter { it.id in selectedWpIds.value }.map { it.title }
    // Without AI the source is always "bank", whatever index is selected. So sourceIdx 0 with
    // hasAi false gives "bank".
    val source = PRACTICE_SOURCES[sourceIdx.intValue].first.takeIf { hasAi.value } ?: "bank"
    val difficulty = PRACTICE_DIFFICULTIES[difficultyIdx.intValue].first
    // The scope is built before the immediateRun check. When immediateRun is false, the call only
    // validates, setting or clearing the error, and returns.
    val practiceScope = PracticeScope(subject.id, subject.name, kpNames, wpTitles, count.intValue, difficulty, types.value.toList(), presetRef)
    if (!immediateRun) return
    // busy is cleared as soon as start returns. After that, the task-state check at the top is
    // what keeps a second run from starting.
    busy.value = true
    // The outcome's first value is the practice set id. On failure it is empty and comes with an
    // error code and message, which the waiting view reads.
    app.aiTasks.start(PRACTICE_TASK_OWNER, "practice") { _ ->
        if (source == "bank") {
            // Bank questions are drawn by subject id, knowledge-point names and selected cause
            // titles, with the chosen count as the requested number.
            val picked = repo.randomQuestionsForPractice(subject.id, kpNames, selectedCauseTitles.value.toList(), count.intValue)
            // If no question matches, the task fails with E1016 and no set is created.
            if (picked.isEmpty()) return@start AiTaskOutcome("", "E1016", "题库里没有符合范围的题")
            // The set is created only after questions are found. Items are numbered from 1 and
            // hold the question id with no generated JSON.
            val set = repo.createPracticeSet(source, count.intValue, difficulty, practiceScope.toJson(source))
            picked.forEachIndexed { i, q -> repo.addPracticeItem(set.id, i + 1, q.id, null) }
            AiTaskOutcome(set.id)
        } else {
            // Weak-point titles and cause titles are merged into one list. A non-blank presetRef
            // that resolves to a question adds its plain stem as a reference; otherwise the
            // reference list is empty.
            val result = brain.generate(subject.name, kpNames, wpTitles + selectedCauseTitles.value, count.intValue, difficulty,
                types.value.toList(), listOfNotNull(presetRef.takeIf(String::isNotBlank)?.let { repo.question(it)?.stemPlain }), subject.id)
            val list = result.data.orEmpty()
            // A result that is not ok, or an empty list, fails the task, with E1008 and a generic
            // message as fallbacks.
            if (!result.ok || list.isEmpty()) return@start AiTaskOutcome("", result.code ?: "E1008", result.message ?: "题目生成失败")
            val set = repo.createPracticeSet(source, count.intValue, difficulty, practiceScope.toJson(source))
            // subjectId is added into each encoded variant because loadPracticeViews reads it back
            // from the generated JSON.
            list.forEachIndexed { i, g -> repo.addPracticeItem(set.id, i + 1, null, VariantCodec.encode(g).put("subjectId", subject.id).toString()) }
            AiTaskOutcome(set.id)
        }
    }
    busy.value = false
    notice.value = "正在准备题目"
}

// ─── P15 练习 ────────────────────────────────────────────────────────────────

/** 读取练习集的题目视图：题库题读原题，生成题读 generated_json。 */
internal fun loadPracticeViews(repo: Repo, setId: String): List<PracticeView> = repo.practiceItems(setId).map { item ->
    val q = item.questionId?.let { repo.question(it) }
    if (q != null) {
        // The type is inferred from the options: any option means "choice", none means "fill".
        val options = parseQuestionOptions(q.optionsJson).map { it.key to it.content }
        // The plain stem is preferred, falling back to the raw stem when it is blank.
        PracticeView(item.id, q.id, false, q.stemPlain.ifBlank { q.stem }, options, q.correctAnswer, "",
            if (options.isNotEmpty()) "choice" else "fill", q.kpNames, q.subjectId, diagrams = repo.diagrams(q.id), original = q,
            savedAnswer = item.userAnswer, savedCorrect = item.correct)
    } else {
        // A null generatedJson is decoded as "{}".
        val json = JSONObject(item.generatedJson ?: "{}")
        val g = VariantCodec.decode(json)
        val options = parseQuestionOptions(g.optionsJson).map { it.key to it.content }
        // Options make the type "choice" even when the generated type says otherwise. subjectId
        // comes from the key written at creation, and is empty if it is absent.
        PracticeView(item.id, null, true, g.stem, options, g.answer, g.solution,
            if (options.isNotEmpty()) "choice" else g.type, g.kp, json.optString("subjectId"), diagrams = g.diagramsJson,
            savedAnswer = item.userAnswer, savedCorrect = item.correct)
    }
}

/**
 * The practice screen shows one question at a time, moving through three phases: answering,
 * judging, and recorded.
 */
@Composable
internal fun P15PracticeScreen(nav: NavHostController, setId: String) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val scope = rememberCoroutineScope()
    val views = remember { mutableStateOf<List<PracticeView>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val idx = remember { mutableIntStateOf(0) }
    val selectedKey = remember { mutableStateOf("") }
    val textAnswer = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf(false) }
    val judging = remember { mutableStateOf(false) }
    val correct = remember { mutableStateOf<Boolean?>(null) }
    // recorded turns true only after a save succeeds, and it switches the view to the result
    // panel.
    val recorded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // This is the start time of the current question, used for the answer duration.
    val startMs = remember { mutableStateOf(System.currentTimeMillis()) }
    val error = remember { mutableStateOf<String?>(null) }
    val aiJudging = remember { mutableStateOf(false) }
    val aiVerdict = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val aiJudgeError = remember { mutableStateOf<String?>(null) }
    // This holds the id of the judge task whose result has already been applied, so the same
    // result is never applied twice.
    val consumedVerdict = remember { mutableStateOf<String?>(null) }
    val showExit = remember { mutableStateOf(false) }
    // This is checked once, when the screen first composes.
    val hasJudgeAi = remember { brain.hasAi(Capability.JUDGE) }
    LaunchedEffect(setId) {
        // On failure, views stays empty and the error is shown where the question would be.
        runCatching { views.value = withContext(Dispatchers.IO) { loadPracticeViews(repo, setId) } }
            .onFailure { error.value = "练习读取失败：${it.message}" }
        // 从第一道未作答的题开始。
        idx.intValue = views.value.indexOfFirst { it.savedCorrect == null }.coerceAtLeast(0)
        // This is set after both success and failure, so the loading block always gives way.
        loaded.value = true
    }
    // The clock restarts whenever the index changes, so the duration covers only the current
    // question.
    LaunchedEffect(idx.intValue) { startMs.value = System.currentTimeMillis() }
    val view = views.value.getOrNull(idx.intValue)
    // The key is unique per set and item, for example "judge:practice:S1:I3". It ends in an empty
    // item id when there is no current view.
    val judgeOwner = "judge:practice:$setId:${view?.itemId.orEmpty()}"
    // Keying remember on judgeOwner subscribes again to the new item's judge task when the
    // question changes.
    val judgeTask by remember(judgeOwner) { app.aiTasks.observe(judgeOwner) }.collectAsState()
    LaunchedEffect(judgeTask?.id, judgeTask?.state) {
        val t = judgeTask ?: return@LaunchedEffect
        // Task changes are ignored unless an AI judgement was asked for on this screen and its
        // result has not yet been applied.
        if (!aiJudging.value || consumedVerdict.value == t.id) return@LaunchedEffect
        when (t.state) {
            AiTaskState.DONE -> {
                consumedVerdict.value = t.id
                // The result is parsed as JSON with correct and reason. A missing correct field
                // reads as false, and unreadable JSON becomes an error.
                val o = runCatching { JSONObject(t.result) }.getOrNull()
                if (o != null) aiVerdict.value = o.optBoolean("correct") to o.optString("reason") else aiJudgeError.value = "AI 判定结果无法读取"
                aiJudging.value = false
            }
            AiTaskState.FAILED, AiTaskState.STOPPED -> {
                consumedVerdict.value = t.id
                aiJudgeError.value = "AI 判定失败（${t.error}），可以自己判"
                aiJudging.value = false
            }
            else -> Unit
        }
    }
    // Back opens the exit dialog instead of leaving directly.
    PageScaffold("练习", onBack = { showExit.value = true }) {
        if (!loaded.value) {
            LoadingBlock()
            return@PageScaffold
        }
        // view is null when the set has no items or loading failed. The load error is shown if
        // there is one.
        if (view == null) {
            Hint(error.value ?: "这组练习没有题目")
            return@PageScaffold
        }
        Hint("第 ${idx.intValue + 1}/${views.value.size} 题")
        CardBox { P15StemContent(view, selectedKey, submitted, correct, busy)(this) }
        // The text field appears only for non-choice questions and only before submitting.
        if (view.type != "choice" && !submitted.value) {
            OutlinedTextField(textAnswer.value, P15TextAnswerInput(textAnswer), Modifier.fillMaxWidth(), label = { Text("你的作答") })
        }
        // Not submitted shows the submit button; submitted but not recorded shows the judging
        // panel; recorded shows the verdict and the next step.
        if (!submitted.value) {
            PrimaryButton("提交", enabled = !busy.value,
                onClick = P15SubmitAction(views, idx, busy, recorded, selectedKey, submitted, judging, scope, textAnswer, startMs, correct, repo, setId, error))
        } else if (!recorded.value) {
            CardBox {
                with(P15AnswerPanel(view, hasJudgeAi, selectedKey, textAnswer, aiVerdict, scope, views, idx, busy, recorded, startMs, judging,
                    submitted, correct, repo, setId, error, aiJudging, judgeOwner, aiJudgeError)) { Content() }
            }
        } else {
            CardBox { with(P15ResultPanel(view, correct)) { Content() } }
            // On the last question, the button leads to the result screen instead of the next
            // question.
            PrimaryButton(if (idx.intValue + 1 < views.value.size) "下一题" else "查看结果",
                onClick = P15GoNextAction(nav, setId, idx, views, selectedKey, textAnswer, submitted, judging, correct, recorded, aiJudging, aiVerdict, aiJudgeError))
        }
        error.value?.let { Hint(it) }
    }
    if (showExit.value) {
        AlertDialog(
            onDismissRequest = { showExit.value = false },
            title = { Text("退出练习？") },
            text = { Text("已作答的题会保留。") },
            confirmButton = { TextButton(onClick = P15ExitAction(nav, showExit)) { Text("退出") } },
            dismissButton = { TextButton(onClick = { showExit.value = false }) { Text("继续练习") } },
        )
    }
}

/** 参考答案的显示文本：选择题附上选项内容。 */
internal fun displayAnswer(view: PracticeView): String {
    // The stored answer is trimmed and matched against option keys, ignoring case.
    val key = view.answer.trim()
    // For example, answer " b " with options [("A","1"),("B","2")] gives "B. 2". With no match,
    // the stored answer is returned untrimmed.
    return view.options.firstOrNull { it.first.equals(key, ignoreCase = true) }?.let { "${it.first}. ${it.second}" } ?: view.answer
}

/** 提交作答：选择题有答案时直接判，其余题目打开判分面板。 */
internal fun p15Submit(
    views: MutableState<List<PracticeView>>,
    idx: MutableIntState,
    busy: MutableState<Boolean>,
    recorded: MutableState<Boolean>,
    selectedKey: MutableState<String>,
    submitted: MutableState<Boolean>,
    judging: MutableState<Boolean>,
    scope: CoroutineScope,
    textAnswer: MutableState<String>,
    startMs: MutableState<Long>,
    correct: MutableState<Boolean?>,
    repo: Repo,
    setId: String,
    error: MutableState<String?>,
) {
    val view = views.value.getOrNull(idx.intValue) ?: return
    // busy covers a save in progress. submitted blocks a second submit of the same question.
    if (busy.value || submitted.value) return
    // submitted is set before any save. If the auto save fails, recorded stays false and the
    // judging panel appears.
    submitted.value = true
    // Auto-judging needs all three: a choice question, a stored answer and a selected key. For
    // example, selecting "a" when the answer is "A " counts as correct, with mode "auto".
    if (view.type == "choice" && view.answer.isNotBlank() && selectedKey.value.isNotBlank()) {
        record(scope, views, idx, busy, recorded, selectedKey, textAnswer, startMs, judging, submitted, correct, repo, setId, error,
            selectedKey.value.equals(view.answer.trim(), ignoreCase = true), "auto")
    } else {
        // Every other case, including a choice question with no stored answer, opens the judging
        // panel.
        judging.value = true
    }
}

/** 记录一次作答；答错时生成题回流错题本，题库题记一次答错。 */
internal fun record(
    scope: CoroutineScope,
    views: MutableState<List<PracticeView>>,
    idx: MutableIntState,
    busy: MutableState<Boolean>,
    recorded: MutableState<Boolean>,
    selectedKey: MutableState<String>,
    textAnswer: MutableState<String>,
    startMs: MutableState<Long>,
    judging: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    correct: MutableState<Boolean?>,
    repo: Repo,
    setId: String,
    error: MutableState<String?>,
    isCorrect: Boolean,
    mode: String,
) {
    val view = views.value.getOrNull(idx.intValue) ?: return
    // busy and recorded stop a second save for the same question.
    if (busy.value || recorded.value) return
    busy.value = true
    // Choice questions save the selected key. Other types save the trimmed text.
    val answer = if (view.type == "choice") selectedKey.value else textAnswer.value.trim()
    // Duration is measured from when the current question was shown until this call.
    val ms = System.currentTimeMillis() - startMs.value
    scope.launch {
        // recordFailure runs on IO and returns null on success. Otherwise it returns something
        // with a message to show.
        val failure = withContext(Dispatchers.IO) { recordFailure(repo, view, answer, isCorrect, mode, ms, setId) }
        // All per-question state changes only on success. On failure the user stays in the judging
        // phase and can retry.
        if (failure == null) {
            correct.value = isCorrect
            recorded.value = true
            submitted.value = true
            judging.value = false
            // The list is replaced with a fresh copy, so the state change triggers recomposition.
            // The saved answer also carries into the result counts.
            views.value = views.value.toMutableList().also { it[idx.intValue] = view.copy(savedAnswer = answer, savedCorrect = isCorrect) }
        } else {
            error.value = "保存失败：${failure.message}"
        }
        // busy is cleared in both outcomes.
        busy.value = false
    }
}

/** 让 AI 判当前作答（结果由页面观察任务后显示）。 */
internal fun aiJudge(
    judgeOwner: String,
    views: MutableState<List<PracticeView>>,
    idx: MutableIntState,
    aiJudging: MutableState<Boolean>,
    recorded: MutableState<Boolean>,
    selectedKey: MutableState<String>,
    textAnswer: MutableState<String>,
    aiJudgeError: MutableState<String?>,
    repo: Repo,
    setId: String,
) {
    val view = views.value.getOrNull(idx.intValue) ?: return
    // A running judgement or an already recorded answer blocks another request.
    if (aiJudging.value || recorded.value) return
    val student = if (view.type == "choice") selectedKey.value else textAnswer.value.trim()
    // A blank answer is silently not sent.
    if (student.isBlank()) return
    aiJudging.value = true
    // The previous AI error is cleared before the new request.
    aiJudgeError.value = null
    // The verdict arrives through the task under judgeOwner, which the screen's effect applies.
    app.userAi.judge(judgeOwner, view.stem, displayAnswer(view), student, view.original)
}

/** 下一题；最后一题后进入结果页。 */
internal fun goNext(
    nav: NavHostController,
    setId: String,
    idx: MutableIntState,
    views: MutableState<List<PracticeView>>,
    selectedKey: MutableState<String>,
    textAnswer: MutableState<String>,
    submitted: MutableState<Boolean>,
    judging: MutableState<Boolean>,
    correct: MutableState<Boolean?>,
    recorded: MutableState<Boolean>,
    aiJudging: MutableState<Boolean>,
    aiVerdict: MutableState<Pair<Boolean, String>?>,
    aiJudgeError: MutableState<String?>,
) {
    // After the last question, this navigates to the result page and leaves the state as it is.
    if (idx.intValue + 1 >= views.value.size) {
        nav.navigate(R.practiceResult(setId), GoNextOptions)
        return
    }
    // Moving on resets every per-question field. The clock restarts through the effect keyed on
    // the index.
    idx.intValue += 1
    selectedKey.value = ""
    textAnswer.value = ""
    submitted.value = false
    judging.value = false
    correct.value = null
    recorded.value = false
    aiJudging.value = false
    aiVerdict.value = null
    aiJudgeError.value = null
}

// ─── P16 练习结果 ─────────────────────────────────────────────────────────────

/** 一道练习题的题干：题库题取原题，生成题取 generated_json。 */
internal fun stemOfItem(repo: Repo, item: PracticeItem): String =
    item.questionId?.let { repo.question(it) }?.let { it.stemPlain.ifBlank { it.stem } }
        ?: item.generatedJson?.let { runCatching { VariantCodec.decode(JSONObject(it)).stem }.getOrNull() }.orEmpty()

/**
 * The result screen lists each item's verdict and links onward.
 */
@Composable
internal fun P16PracticeResultScreen(nav: NavHostController, setId: String) {
    val repo = rememberRepo()
    // null means still loading. The Result holds either the item list or the loading failure.
    val results = remember { mutableStateOf<Result<List<ResultView>>?>(null) }
    LaunchedEffect(setId) { results.value = withContext(Dispatchers.IO) { loadResults(repo, setId) } }
    PageScaffold("练习结果", onBack = PracticeResultPopBackNavigation(nav)) {
        val r = results.value
        if (r == null) {
            LoadingBlock()
            return@PageScaffold
        }
        // On failure, the hint is shown and an empty list is used, so the summary shows zeros.
        val list = r.getOrElse {
            Hint("结果读取失败：${it.message}")
            emptyList()
        }
        CardBox {
            // The card gets the total, right, wrong and unanswered counts. Five items with three
            // right, one wrong and one unanswered give (5, 3, 1, 1).
            with(P16CardContent(list.size, list.count { it.correct == true }, list.count { it.correct == false }, list.count { it.correct == null })) { invoke() }
        }
        list.forEach { v ->
            CardBox {
                // A null correct value is shown as "未作答".
                PracticeResultVerdictText("第 ${v.order} 题 · " + when (v.correct) { true -> "答对"; false -> "答错"; null -> "未作答" })(this)
                // Stems are cut to their first 80 characters.
                Hint(v.stem.take(80))
            }
        }
        // The error book is the main exit. Practicing again and reviewing are secondary actions.
        PrimaryButton("去错题本", onClick = PracticeResultBookNavigation(nav))
        SecondaryButton("再练一组", onClick = PracticeResultPracticeScopeNavigation(nav))
        SecondaryButton("去复习", onClick = PracticeResultReviewNavigation(nav))
    }
}
