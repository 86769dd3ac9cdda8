/*
 * Holds the three review screens: planning today's review, running a review session one question
 * at a time, and showing the session's results. The plan screen loads its figures into remembered
 * states on the IO dispatcher and starts a session through startPlan, which navigates to the run
 * screen with the new session id. The run screen creates every per-question state once and passes
 * those same state objects into the top-level functions and action classes, so a change made in
 * one handler is seen by the others. Each grading path first checks the preparing,
 * awaiting-variant and busy guards, then writes through ReviewAttemptStore and Repo, and only then
 * moves to the next question. AI judging and variant generation run as background tasks keyed by
 * owner strings, and the screen applies their results by observing those tasks.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.app
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.ReviewQueueItem
import com.quadabex.study.data.ReviewSessionRow
import com.quadabex.study.nav.R
import com.quadabex.study.review.AttemptDecision
import com.quadabex.study.review.ReviewAttemptStore
import com.quadabex.study.review.VariantOutcome
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.questionSummary
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.util.SettingsStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ─── P11 复习计划 ─────────────────────────────────────────────────────────────

/** 复习计划：今日队列、以后再复习、继续上次会话，以及开始复习。 */
@Composable
internal fun P11ReviewPlanScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val scope = rememberCoroutineScope()
    val budget = remember { mutableIntStateOf(0) }
    val avgSec = remember { mutableIntStateOf(75) }
    val maxPerClass = remember { mutableIntStateOf(3) }
    val queue = remember { mutableStateOf<List<ReviewQueueItem>>(emptyList()) }
    val planned = remember { mutableIntStateOf(0) }
    val due = remember { mutableStateOf<List<Question>>(emptyList()) }
    val future = remember { mutableStateOf<List<Question>>(emptyList()) }
    val unfinished = remember { mutableStateOf<ReviewSessionRow?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val starting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Keyed on reload, so each increment from the settings card reruns the whole load with the new
    // settings; error is cleared first so a stale message does not stay after a successful retry.
    LaunchedEffect(reload.intValue) {
        error.value = null
        runCatching {
            withContext(Dispatchers.IO) {
                loadReviewPlan(repo.settings, repo, budget, avgSec, maxPerClass, queue, planned, due, future, unfinished)
            }
        }.onFailure { if (it is CancellationException) throw it; error.value = "复习计划读取失败：${it.message}" }
        // Set after success and after failure alike, so a failed load still replaces the spinner
        // with the page and its error hint.
        loaded.value = true
    }
    PageScaffold("复习") {
        if (!loaded.value) {
            LoadingBlock()
            return@PageScaffold
        }
        // Only shown when the loader found an unfinished session; its button resumes that session
        // instead of starting a new one.
        unfinished.value?.let { u ->
            CardBox {
                PlanHintCard(precise = u.done > 0)
                Hint("已完成 ${u.done}/${u.total}")
                // remember is keyed on the session id, so the click handler is rebuilt only when a
                // different unfinished session is shown.
                PrimaryButton("继续复习", onClick = remember(u.id) { NavToReviewRun(nav, u) })
            }
        }
        CardBox {
            PlannedCountText(planned)
            Hint("每日 ${budget.intValue} 分钟 · 每题约 ${avgSec.intValue} 秒 · 每类最多 ${maxPerClass.intValue} 道")
            // Only the first 20 due questions are listed; a blank plain stem falls back to the raw
            // stem.
            due.value.take(20).forEach { Hint("· " + questionSummary(it.stemPlain.ifBlank { it.stem })) }
            PrimaryButton(
                if (starting.value) "正在准备…" else "开始复习",
                enabled = !starting.value && planned.intValue > 0,
                onClick = remember { StartPlanClick(scope, starting, error, repo, nav) },
            )
        }
        error.value?.let { Hint(it) }
        if (future.value.isNotEmpty()) {
            CardBox(title = "以后再复习") {
                future.value.take(20).forEach { Hint("· " + questionSummary(it.stemPlain.ifBlank { it.stem })) }
            }
        }
        // Any setting that calls onChanged bumps reload and rebuilds the plan.
        ReviewSettingsCard(repo.settings) { reload.intValue++ }
    }
}

/** 开始今天的复习：新开一轮会话并进入复习页。 */
internal fun startPlan(
    scope: CoroutineScope,
    startingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    repo: Repo,
    nav: NavHostController,
) {
    // Guards against double taps: a second call while the first is still running returns at once,
    // and finally clears the flag whatever the outcome.
    if (startingState.value) return
    startingState.value = true
    errorState.value = null
    scope.launch {
        try {
            val sid = withContext(Dispatchers.IO) { repo.startNextReviewSession() }
            // A blank session id means there was nothing to queue, so the message is shown and no
            // navigation happens.
            if (sid.isBlank()) errorState.value = "今天没有需要复习的题" else nav.navigate(R.reviewRun(sid))
        } catch (e: Exception) {
            errorState.value = "暂时无法开始复习：${e.message}"
        } finally {
            startingState.value = false
        }
    }
}

/** 复习设置：判分方式、每日上限、复习强度、答错降两级。 */
@Composable
internal fun ReviewSettingsCard(settings: SettingsStore, onChanged: () -> Unit) {
    // Each value is read from settings once, when the card first composes; afterwards the local
    // state and the stored value are updated together in the handlers.
    val judgeMode = remember { mutableStateOf(settings.getString("judgeMode", "ai")) }
    val limit = remember { mutableStateOf(settings.getInt("dailyReviewLimit", 0).toString()) }
    val intensity = remember { mutableStateOf(settings.getString("reviewIntensity", "standard")) }
    val dropTwo = remember { mutableStateOf(settings.getBool("wrongDropTwo")) }
    val editLimit = remember { mutableStateOf(false) }
    CardBox(title = "复习设置") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("判分方式")
            TextLink(if (judgeMode.value == "ai") "AI 判分" else "自判") {
                // Toggles between "ai" and "self"; any other stored value shows the self-judge
                // label and switches to "ai" on the first tap.
                judgeMode.value = if (judgeMode.value == "ai") "self" else "ai"
                settings.putString("judgeMode", judgeMode.value)
                onChanged()
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("每日复习上限")
            // Shows the unlimited label when the text is not a positive integer, so "0" and ""
            // both read as no limit.
            TextLink(if (limit.value.toIntOrNull()?.takeIf { it > 0 } == null) "不限" else "${limit.value} 道") { editLimit.value = true }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("复习强度")
            val labels = listOf("compact" to "紧凑", "standard" to "标准", "loose" to "宽松")
            TextLink(labels.firstOrNull { it.first == intensity.value }?.second ?: "标准") {
                // Cycles compact, standard, loose, then back to compact. An unknown stored value
                // gives index -1, and (-1 + 1).mod(3) = 0, so the next tap picks compact while the
                // label had shown the standard text.
                val i = labels.indexOfFirst { it.first == intensity.value }
                intensity.value = labels[(i + 1).mod(labels.size)].first
                settings.putString("reviewIntensity", intensity.value)
                onChanged()
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("答错掌握度降两级")
            // Unlike the other rows, this switch does not call onChanged, so the plan is not
            // reloaded when it is toggled.
            Switch(dropTwo.value, onCheckedChange = {
                dropTwo.value = it
                settings.putBool("wrongDropTwo", it)
            })
        }
    }
    // The field keeps only digits and at most three of them, so typing "12a34" leaves "123" and
    // the limit can be at most 999. On save, an empty field parses to 0, which means unlimited.
    if (editLimit.value) {
        // Closing without saving puts the stored limit back into the field.
        val cancelEdit = { limit.value = settings.getInt("dailyReviewLimit", 0).toString(); editLimit.value = false }
        AlertDialog(
            onDismissRequest = cancelEdit,
            title = { Text("每日复习上限") },
            text = { OutlinedTextField(limit.value, { v -> limit.value = v.filter(Char::isDigit).take(3) }, label = { Text("题数（0 为不限）") }) },
            confirmButton = {
                TextButton(onClick = {
                    settings.putInt("dailyReviewLimit", limit.value.toIntOrNull() ?: 0)
                    editLimit.value = false
                    onChanged()
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = cancelEdit) { Text("取消") } },
        )
    }
}

// ─── P12 复习 ────────────────────────────────────────────────────────────────

/** 复习会话：逐题作答、看答案、判分、举一反三，完成后进入结果页。 */
@Composable
internal fun P12ReviewScreen(nav: NavHostController, sidArg: String) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val scope = rememberCoroutineScope()
    // Remembered once, so all grading in this screen shares one store over repo.db.
    val attempts = remember { ReviewAttemptStore(repo.db) }
    // Starts as the navigation argument but is held in state because SessionLoader receives it and
    // may replace it; the task owner keys and every write use sid.value.
    val sid = remember { mutableStateOf(sidArg) }
    val session = remember { mutableStateOf<ReviewSessionRow?>(null) }
    val questions = remember { mutableStateOf<List<Question>>(emptyList()) }
    val notice = remember { mutableStateOf<String?>(null) }
    val aiJudgeOn = remember { mutableStateOf(false) }
    // Plain Ref holders, not Compose state: SessionLoader can write them without causing
    // recomposition.
    val loadedSid = remember { Ref.ObjectRef<String?>() }
    val loadedEmpty = remember { Ref.BooleanRef() }
    val loaded = remember { mutableStateOf(false) }
    val index = remember { mutableIntStateOf(0) }
    val finished = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Reset whenever the question changes; grading subtracts it from the click time to get the
    // milliseconds spent on the item.
    val itemStart = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val peeked = remember { mutableStateOf(false) }
    val answerText = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val judgeMsg = remember { mutableStateOf<String?>(null) }
    val resultNote = remember { mutableStateOf<String?>(null) }
    val variant = remember { mutableStateOf<VariantOutcome?>(null) }
    val peekText = remember { mutableStateOf<String?>(null) }
    val figures = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val waitingError = remember { mutableStateOf<String?>(null) }
    val variantReadyId = remember { mutableStateOf<String?>(null) }
    val showExit = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) {
                // Loads the session row, its question list, the queue notice and whether AI
                // judging is on, all on the IO dispatcher.
                SessionLoader(repo, brain, loadedSid, loadedEmpty, sid, session, questions, notice, aiJudgeOn).load()
            }
        }.onFailure { error.value = "复习会话读取失败：${it.message}" }
        loaded.value = true
    }
    // Null both before loading and after the index passes the end of the list, which selects the
    // empty-state branch below.
    val current = questions.value.getOrNull(index.intValue)
    // 换题时清空本题状态，并读回已保存的作答与变式。
    LaunchedEffect(current?.id) {
        val q = current ?: return@LaunchedEffect
        answerText.value = ""
        peeked.value = false
        peekText.value = null
        resultNote.value = null
        judgeMsg.value = null
        waitingError.value = null
        variant.value = null
        // The timer restarts here, before the saved attempt is read, so the time spent waiting on
        // IO counts toward the item.
        itemStart.longValue = System.currentTimeMillis()
        val (attempt, outcome) = withContext(Dispatchers.IO) { AttemptLoader(attempts, q, sid).load() }
        variant.value = outcome
        // A question already judged in this round shows the result note at once, which swaps the
        // judge buttons for the next button.
        if (attempt?.state == "completed") resultNote.value = "这一题本轮已判过分"
    }
    // Both owner keys combine the session id with the question id, so each question has its own
    // task stream; remember re-subscribes when the key changes.
    val judgeOwner = "judge:review:${sid.value}:${current?.id.orEmpty()}"
    val judgeTask by remember(judgeOwner) { app.aiTasks.observe(judgeOwner) }.collectAsState()
    val variantOwner = "variant:${sid.value}:${current?.id.orEmpty()}"
    val variantTask by remember(variantOwner) { app.aiTasks.observe(variantOwner) }.collectAsState()
    // True only while a variant task exists and is not in a terminal state; with no task the
    // comparison null == false gives false.
    val variantRunning = variantTask?.state?.terminal == false
    // AI 判分结果：只应用一次（review_attempts.ai_result_id 记下已用的判定）。
    LaunchedEffect(judgeTask?.id, judgeTask?.state) {
        val task = judgeTask ?: return@LaunchedEffect
        val q = current ?: return@LaunchedEffect
        if (task.state == AiTaskState.FAILED) {
            judgeMsg.value = "AI 判分失败（${task.error}），可以自己判"
            return@LaunchedEffect
        }
        if (task.state != AiTaskState.DONE || task.questionId != q.id) return@LaunchedEffect
        if (withContext(Dispatchers.IO) { VerdictConsumedCheck(attempts, q, task, sid).check() }) return@LaunchedEffect
        val verdict = runCatching { JSONObject(task.result) }.getOrNull() ?: return@LaunchedEffect
        // optBoolean defaults to false, so a verdict without a "correct" field counts as wrong.
        val right = verdict.optBoolean("correct")
        judgeMsg.value = (if (right) "AI 判定：答对" else "AI 判定：答错") + verdict.optString("reason").let { if (it.isBlank()) "" else "。$it" }
        // Passes !loaded as the preparing flag, the running variant as the awaiting flag, the task
        // id as the verdict id, and advance = false, so an AI verdict never moves on by itself.
        grade(q, !loaded.value, variantRunning, scope, busy, itemStart, peeked, sid, attempts, answerText, repo, error, judgeMsg,
            resultNote, variant, peekText, index, questions, nav, finished, right, task.id, false)
    }
    LaunchedEffect(variantTask?.id, variantTask?.state) {
        val task = variantTask ?: return@LaunchedEffect
        val q = current ?: return@LaunchedEffect
        waitingError.value = if (task.state == AiTaskState.FAILED) "变式生成失败（${task.error}）" else null
        // variantReadyId remembers the last DONE task handled, so recompositions do not reload the
        // same variant; a failed state only sets the waiting error.
        if (task.state != AiTaskState.DONE || variantReadyId.value == task.id) return@LaunchedEffect
        variantReadyId.value = task.id
        variant.value = withContext(Dispatchers.IO) { AttemptLoader(attempts, q, sid).load().second }
    }
    PageScaffold("复习", onBack = { showExit.value = true }) {
        when {
            !loaded.value -> LoadingBlock("正在准备复习")
            current == null -> {
                EmptyState("今天没有需要复习的题", "回首页") { nav.navigate(R.HOME) }
                error.value?.let { Hint(it) }
            }
            else -> {
                // A snapshot of busy taken at composition, captured by every action below; the
                // functions also check busy.value itself when they run.
                val preparing = busy.value
                Hint("第 ${index.intValue + 1}/${questions.value.size} 题")
                notice.value?.let { CardBox { P12QueueNoteColumn(notice)(this) } }
                CardBox { with(P12ReviewScreenQuestionContent(current, variant, figures, repo, nav)) { Content() } }
                OutlinedTextField(
                    answerText.value, P12ReviewScreenAnswerChanged(answerText),
                    modifier = Modifier.fillMaxWidth(), label = { Text("你的作答") },
                )
                if (peekText.value != null || peeked.value) {
                    CardBox { with(P12ReviewScreenPeekContent(peekText)) { Content() } }
                }
                judgeMsg.value?.let { Hint(it) }
                if (resultNote.value != null) {
                    CardBox { with(P12ReviewScreenResultContent(resultNote)) { Content() } }
                    PrimaryButton("下一题", onClick = P12ReviewScreenNextAction(index, questions, nav, scope, finished, sid, repo))
                } else {
                    if (aiJudgeOn.value && answerText.value.isNotBlank()) {
                        // Enabled when nothing is busy and the judge task is either absent or
                        // terminal, since null != false is true.
                        PrimaryButton("交给 AI 判分", enabled = !busy.value && judgeTask?.state?.terminal != false,
                            onClick = P12ReviewScreenSubmitAction(current, preparing, variantRunning, judgeOwner, busy, answerText, judgeMsg, variant))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(androidx.compose.ui.unit.Dp(8f))) {
                        SecondaryButton("我答对了", enabled = !busy.value, onClick = P12GradeTrue(current, preparing, variantRunning, scope, busy, itemStart,
                            peeked, sid, attempts, answerText, repo, error, judgeMsg, resultNote, variant, peekText, index, questions, nav, finished))
                        SecondaryButton("我答错了", enabled = !busy.value, onClick = P12GradeFalse(current, preparing, variantRunning, scope, busy, itemStart,
                            peeked, sid, attempts, answerText, repo, error, judgeMsg, resultNote, variant, peekText, index, questions, nav, finished))
                    }
                    TextLink("看答案", onClick = P12ReviewScreenPeekAction(current, preparing, variantRunning, scope, repo, variant, peeked, peekText))
                    TextLink("已经掌握", onClick = P12MasterNow(current, preparing, variantRunning, scope, busy, resultNote, itemStart, sid, attempts,
                        answerText, repo, peeked, error, index, questions, nav, finished))
                    TextLink("还是没弄懂", onClick = P12StillNotUnderstood(current, preparing, variantRunning, scope, busy, resultNote, attempts, sid,
                        answerText, repo, peeked, itemStart, variant, peekText, error))
                    // The link is hidden once a generated variant question exists, and a tap is
                    // ignored while generation is still running.
                    if (variant.value?.question == null) {
                        TextLink(if (variantRunning) "举一反三生成中…" else "举一反三") {
                            if (!variantRunning) VariantRequest(current, variantReadyId, sid)()
                        }
                    }
                    waitingError.value?.let { Hint(it) }
                }
                error.value?.let { Hint(it) }
            }
        }
    }
    // Leaving only asks for confirmation; attempts already judged stay saved in the store.
    if (showExit.value) {
        AlertDialog(
            onDismissRequest = P12DismissExit(showExit),
            title = { Text("退出复习？") },
            text = { Text("已判分的题会保留，下次可以继续。") },
            confirmButton = P12ExitButton(nav, showExit),
            dismissButton = P12DismissExitButton(showExit),
        )
    }
}

/** 标准答案：题目自带的正确答案，否则取最新的解答。 */
internal fun standardAnswer(repo: Repo, q: Question): String =
    q.correctAnswer.ifBlank { repo.answers(q.id).firstOrNull()?.finalAnswer.orEmpty() }

/** 判分：写入作答、排程、掌握度、错题记录、当日统计与会话计数。 */
internal fun grade(
    current: Question,
    preparing: Boolean,
    awaitingStart: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    itemStart: MutableLongState,
    peeked: MutableState<Boolean>,
    sid: MutableState<String>,
    attempts: ReviewAttemptStore,
    answerText: MutableState<String>,
    repo: Repo,
    error: MutableState<String?>,
    judgeMsg: MutableState<String?>,
    resultNote: MutableState<String?>,
    variant: MutableState<VariantOutcome?>,
    peekText: MutableState<String?>,
    index: MutableIntState,
    questions: MutableState<List<Question>>,
    nav: NavHostController,
    finished: MutableState<Boolean>,
    correct: Boolean,
    verdictId: String?,
    advance: Boolean,
) {
    // Returns silently while the session is loading, while a variant is being generated, or while
    // another save is running. busy is set before launching, so a second tap cannot start a second
    // save.
    if (preparing || awaitingStart || busy.value) return
    busy.value = true
    error.value = null
    // Measured at the moment of the tap, before any IO, so the save time is not counted.
    val ms = System.currentTimeMillis() - itemStart.longValue
    scope.launch {
        try {
            val decision = withContext(Dispatchers.IO) {
                // The hint shown on HINT decisions prefers the generated variant's solution over
                // the original question's answer.
                val hint = variant.value?.question?.solution ?: standardAnswer(repo, current)
                attempts.submit(sid.value, current.id, correct, answerText.value, hint, verdictId) {
                    // If repo.grade returns null, the mastery before and after are both recorded
                    // as the question's current mastery.
                    val after = repo.grade(current.id, correct, peeked.value, sid.value)?.mastery ?: current.mastery
                    repo.recordReviewItem(sid.value, current.id, if (correct) "right" else "wrong", current.mastery, after, peeked.value, ms)
                }
            }
            when (decision) {
                AttemptDecision.HINT -> {
                    // A blank hint becomes null, so the peek card is hidden instead of showing
                    // empty text.
                    peekText.value = withContext(Dispatchers.IO) { variant.value?.question?.solution ?: standardAnswer(repo, current) }.ifBlank { null }
                    // Appends to any AI verdict message rather than replacing it, so the verdict
                    // stays on the first line.
                    judgeMsg.value = (judgeMsg.value?.let { "$it\n" } ?: "") + "还差一点，看看提示再答一次"
                }
                AttemptDecision.CORRECT -> resultNote.value = "答对了"
                AttemptDecision.WRONG -> resultNote.value = "这题记为答错，会安排近期再复习"
                AttemptDecision.ALREADY_COMPLETED -> resultNote.value = "这一题本轮已判过分"
            }
            // HINT never advances, because the user is expected to answer again; the other
            // decisions advance only when the caller asked for it.
            if (advance && decision != AttemptDecision.HINT) p12ReviewScreenAdvance(index, questions, nav, scope, finished, sid, repo)
        } catch (e: Exception) {
            error.value = "判分保存失败：${e.message}"
        } finally {
            busy.value = false
        }
    }
}

/** 已经掌握：记为答对并标记掌握（30 天后再复习），然后进入下一题。 */
internal fun masterNow(
    current: Question,
    preparing: Boolean,
    awaitingStart: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    resultNote: MutableState<String?>,
    itemStart: MutableLongState,
    sid: MutableState<String>,
    attempts: ReviewAttemptStore,
    answerText: MutableState<String>,
    repo: Repo,
    peeked: MutableState<Boolean>,
    error: MutableState<String?>,
    index: MutableIntState,
    questions: MutableState<List<Question>>,
    nav: NavHostController,
    finished: MutableState<Boolean>,
) {
    // Unlike grade, this does not clear an earlier error message before saving.
    if (preparing || awaitingStart || busy.value) return
    busy.value = true
    val ms = System.currentTimeMillis() - itemStart.longValue
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // Always submitted as correct with an empty hint, and recorded with 4 as the
                // mastery after the review.
                attempts.submit(sid.value, current.id, true, answerText.value, "") {
                    repo.markMastered(current.id, sid.value)
                    repo.recordReviewItem(sid.value, current.id, "right", current.mastery, 4, peeked.value, ms)
                }
            }
            resultNote.value = "已标记掌握，30 天后再复习"
            // Advances after a successful save; on failure the catch block sets the error and the
            // question stays on screen.
            p12ReviewScreenAdvance(index, questions, nav, scope, finished, sid, repo)
        } catch (e: Exception) {
            error.value = "保存失败：${e.message}"
        } finally {
            busy.value = false
        }
    }
}

/** 还是没弄懂：本题记为答错并显示答案，停留在本题。 */
internal fun stillNotUnderstood(
    current: Question,
    preparing: Boolean,
    awaitingStart: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    resultNote: MutableState<String?>,
    attempts: ReviewAttemptStore,
    sid: MutableState<String>,
    answerText: MutableState<String>,
    repo: Repo,
    peeked: MutableState<Boolean>,
    itemStart: MutableLongState,
    variant: MutableState<VariantOutcome?>,
    peekText: MutableState<String?>,
    error: MutableState<String?>,
) {
    if (preparing || awaitingStart || busy.value) return
    busy.value = true
    val ms = System.currentTimeMillis() - itemStart.longValue
    scope.launch {
        try {
            val decision = withContext(Dispatchers.IO) {
                // The store decides the outcome; the repo writes inside the block record a wrong
                // answer with the current peeked flag.
                attempts.markNotUnderstood(sid.value, current.id, answerText.value) {
                    val after = repo.grade(current.id, false, peeked.value, sid.value)?.mastery ?: current.mastery
                    repo.recordReviewItem(sid.value, current.id, "wrong", current.mastery, after, peeked.value, ms)
                }
            }
            // Shows the variant's answer (not its solution, as in grade) or the standard answer;
            // setting resultNote afterwards brings up the next button, so the user stays on this
            // question until they tap it.
            peekText.value = withContext(Dispatchers.IO) { variant.value?.question?.answer ?: standardAnswer(repo, current) }.ifBlank { null }
            resultNote.value = if (decision == AttemptDecision.ALREADY_COMPLETED) "这一题本轮已判过分" else "已记为没弄懂，这题很快会再出现"
        } catch (e: Exception) {
            error.value = "保存失败：${e.message}"
        } finally {
            busy.value = false
        }
    }
}

/** 看答案：记下“看过答案”，显示变式或原题的答案。 */
internal fun p12ReviewScreenPeek(
    current: Question?,
    preparing: Boolean,
    awaitingStart: Boolean,
    scope: CoroutineScope,
    repo: Repo,
    variant: MutableState<VariantOutcome?>,
    peeked: MutableState<Boolean>,
    peekText: MutableState<String?>,
) {
    // Has no busy check; it only sets peeked, which any later grade sends to repo.grade and to the
    // review record.
    if (current == null || preparing || awaitingStart) return
    // Set before the answer text loads, so a grade made during the load already counts as peeked.
    peeked.value = true
    scope.launch {
        peekText.value = withContext(Dispatchers.IO) { variant.value?.question?.answer ?: standardAnswer(repo, current) }.ifBlank { null }
    }
}

/** 把作答交给 AI 判分（结果由页面观察任务后应用）。 */
internal fun p12ReviewScreenSubmitAi(
    current: Question?,
    preparing: Boolean,
    awaitingStart: Boolean,
    judgeOwner: String,
    busy: MutableState<Boolean>,
    answerText: MutableState<String>,
    judgeMsg: MutableState<String?>,
    variant: MutableState<VariantOutcome?>,
) {
    // Requires a non-blank answer; the verdict is not returned here, the screen's effect observing
    // judgeOwner applies it.
    if (current == null || preparing || awaitingStart || busy.value || answerText.value.isBlank()) return
    judgeMsg.value = "AI 判分中…"
    val gen = variant.value?.question
    // Judges against the variant's stem and answer when a variant exists, otherwise the original
    // stem (plain stem if the stem is blank) and its standard answer.
    val stem = gen?.stem ?: current.stem.ifBlank { current.stemPlain }
    val standard = gen?.answer ?: standardAnswer(app.repo, current)
    app.userAi.judge(judgeOwner, stem, standard, answerText.value, current)
}

/** 下一题；最后一题后结束会话并进入结果页。 */
internal fun p12ReviewScreenAdvance(
    index: MutableIntState,
    questions: MutableState<List<Question>>,
    nav: NavHostController,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    sid: MutableState<String>,
    repo: Repo,
) {
    // With 5 questions at index 3, the index becomes 4 and the screen shows the last one; at index
    // 4, 4 + 1 < 5 is false, so the session is finished.
    if (index.intValue + 1 < questions.value.size) {
        index.intValue += 1
        return
    }
    // finished is never reset here, so repeated calls at the end finish and navigate only once.
    if (finished.value) return
    finished.value = true
    scope.launch {
        withContext(Dispatchers.IO) { SessionFinisher(repo, sid.value).finish() }
        // Navigation waits until SessionFinisher has finished on the IO dispatcher, so the result
        // screen reads the finished row.
        nav.navigate(R.reviewResult(sid.value), ReviewRunNavigation)
    }
}

/** 去详情：总是打开原题。 */
internal class P12ReviewScreenDetailLink(
    private val nav: NavHostController,
    private val question: Question,
) : () -> Unit {
    /**
     * Uses the id of the question passed in, so even while a variant is shown the link opens the
     * question it was made from.
     */
    override fun invoke() {
        nav.navigate(R.detail(question.id))
    }
}

// ─── P13 复习结果 ─────────────────────────────────────────────────────────────

/** 复习结果：本轮计数与题目，去错题本、练习或回首页。 */
@Composable
internal fun P13ReviewResultScreen(nav: NavHostController, sid: String) {
    val repo = rememberRepo()
    val row = remember { mutableStateOf<ReviewSessionRow?>(null) }
    val items = remember { mutableStateOf<List<Question>>(emptyList()) }
    // Reads the session row, then maps each stored question id to a question; ids with no question
    // are dropped by mapNotNull.
    LaunchedEffect(sid) {
        withContext(Dispatchers.IO) {
            row.value = repo.reviewSession(sid)
            items.value = row.value?.questionIds.orEmpty().mapNotNull { repo.question(it) }
        }
    }
    PageScaffold("复习结果", onBack = { nav.popBackStack() }) {
        val r = row.value
        // The loading block stays up for as long as the row is null.
        if (r == null) {
            LoadingBlock()
            return@PageScaffold
        }
        CardBox {
            Text("本轮复习 ${r.done}/${r.total} 道")
            Hint("答对 ${r.right} · 答错 ${r.wrong} · 跳过 ${r.skipped}")
        }
        CardBox(title = "本轮题目") {
            items.value.forEach { q -> TextLink("· " + questionSummary(q.stemPlain.ifBlank { q.stem })) { nav.navigate(R.detail(q.id)) } }
        }
        PrimaryButton("去错题本") { nav.navigate(R.BOOK) }
        SecondaryButton("练一练") { nav.navigate(R.practiceScope()) }
        // popUpTo HOME with inclusive removes the existing home entry and everything above it, so
        // the new home is the only home entry on the back stack.
        SecondaryButton("回首页") { nav.navigate(R.HOME) { popUpTo(R.HOME) { inclusive = true } } }
    }
}
