/*
 * Shows one question's answer versions, with the final answer, steps, key points and pitfalls, and
 * drives AI generation for the question. Loading runs on the IO dispatcher inside an effect keyed
 * by question id and a reload counter. generateAnswer resets the page state and starts
 * app.userAi.solve. The page then follows the task observed under the solve key for this question,
 * mirrors its streamed text while it runs, and on completion selects version 0 and bumps reload so
 * the new answer is read back. Failures become an error block with a retry and a link to the error
 * page.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.app
import com.quadabex.study.data.AnswerRow
import com.quadabex.study.data.Question
import com.quadabex.study.nav.R
import com.quadabex.study.ui.components.CardBox
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorBlock
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
// 答案 / 解析独立页（answer/{qid}）
// ─────────────────────────────────────────────────────────────────────────────

/** 解析 stepsJson：每步可以是字符串，也可以是 {title, content, formula}。 */
internal fun parseSteps(json: String): List<StepUi> = runCatching {
    // Blank input becomes an empty array and malformed JSON an empty list; steps are numbered from
    // 1 by position, so ["a", {"title":"t"}] gives step 1 with content a, and step 2 titled t with
    // empty content and formula.
    val arr = JSONArray(json.ifBlank { "[]" })
    (0 until arr.length()).map { i ->
        when (val item = arr.get(i)) {
            is JSONObject -> StepUi(i + 1, item.optString("title"), item.optString("content"), item.optString("formula"))
            else -> StepUi(i + 1, "", item.toString(), "")
        }
    }
}.getOrDefault(emptyList())

/** 解析字符串数组（要点、易错点）。 */
internal fun parseStringList(json: String): List<String> = runCatching {
    // Items are stringified and blank ones dropped, so ["x", " "] gives ["x"].
    val arr = JSONArray(json.ifBlank { "[]" })
    (0 until arr.length()).map { arr.get(it).toString() }.filter { it.isNotBlank() }
}.getOrDefault(emptyList())

/** 交给解题任务：清掉上次的错误与流式文本，结果由页面观察 solve 任务后重读。 */
internal fun generateAnswer(
    q: MutableState<Question?>,
    generating: MutableState<Boolean>,
    hasSolveAi: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    streamText: MutableState<String>,
    errorDetail: MutableState<String>,
    stepsOpen: MutableState<Boolean>,
) {
    // Nothing happens without a loaded question or while a generation is already running.
    val question = q.value ?: return
    if (generating.value) return
    generating.value = true
    // The old error, detail and stream text are cleared first so they do not show during the new
    // run, and the steps are forced open for the coming answer.
    errorCode.value = null
    errorDetail.value = ""
    streamText.value = ""
    stepsOpen.value = true
    // The result is not returned here; it reaches the page through the observed solve task.
    app.userAi.solve(question)
}

/** 重新生成：与首次生成同一条路，新答案成为新版本。 */
internal fun generate(
    q: MutableState<Question?>,
    generating: MutableState<Boolean>,
    hasSolveAi: MutableState<Boolean>,
    errorCode: MutableState<String?>,
    streamText: MutableState<String>,
    errorDetail: MutableState<String>,
    stepsOpen: MutableState<Boolean>,
) = generateAnswer(q, generating, hasSolveAi, errorCode, streamText, errorDetail, stepsOpen)

/**
 * 答案页：选中的版本（0 = 首选/最新）的最终答案、分步解析、要点与易错点；版本切换；
 * AI 生成与重新生成（失败时显示错误码与说明页入口）；手写解析（至多 5000 字）。
 */
@Composable
fun P09AnswerScreen(nav: NavHostController, questionId: String) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val q = remember { mutableStateOf<Question?>(null) }
    val answers = remember { mutableStateOf<List<AnswerRow>>(emptyList()) }
    val preferred = remember { mutableStateOf<AnswerRow?>(null) }
    val hasSolveAi = remember { mutableStateOf(false) }
    val selectedVersion = remember { mutableIntStateOf(0) }
    val generating = remember { mutableStateOf(false) }
    val errorCode = remember { mutableStateOf<String?>(null) }
    val errorDetail = remember { mutableStateOf("") }
    val streamText = remember { mutableStateOf("") }
    val stepsOpen = remember { mutableStateOf(true) }
    val confirmRegen = remember { mutableStateOf(false) }
    val manualOpen = remember { mutableStateOf(false) }
    val manualText = remember { mutableStateOf("") }
    // Bumping this counter reruns the load effect.
    val reload = remember { mutableIntStateOf(0) }

    LaunchedEffect(questionId, reload.intValue) {
        val d = withContext(Dispatchers.IO) { loadAnswerData(repo, questionId, brain) }
        // A null load leaves earlier values in place; loading is cleared either way, so a first
        // load with no data shows the not-found state.
        if (d != null) {
            q.value = d.q
            answers.value = d.answers
            preferred.value = d.preferred
            hasSolveAi.value = d.hasSolveAi
        }
        loading.value = false
    }
    // Remembered per question id, so the task flow is observed again only when the question
    // changes.
    val solveTask by remember(questionId) { app.aiTasks.observe("solve:$questionId") }.collectAsState()
    // Keyed on id, revision and state, so each streamed revision reruns the effect.
    LaunchedEffect(solveTask?.id, solveTask?.revision, solveTask?.state) {
        val task = solveTask ?: return@LaunchedEffect
        // A running task sets generating even if it started before this page opened, so its stream
        // is still shown.
        if (!task.state.terminal) {
            generating.value = true
            streamText.value = task.text
            return@LaunchedEffect
        }
        // A finished task seen while not generating, such as one that ended before the page
        // opened, is ignored, so it neither reloads the page nor raises its error again.
        if (!generating.value) return@LaunchedEffect
        generating.value = false
        // DONE shows the newest answer and reloads; STOPPED ends quietly; any other end state sets
        // an error code, with a fallback code when the task gives none.
        if (task.state == AiTaskState.DONE) {
            selectedVersion.intValue = 0
            reload.intValue++
        } else if (task.state != AiTaskState.STOPPED) {
            errorCode.value = task.error ?: "E1000"
            errorDetail.value = task.detail
        }
    }

    PageScaffold(title = "答案与解析", onBack = { nav.popBackStack() }) {
        val question = q.value
        if (loading.value) { LoadingBlock(); return@PageScaffold }
        if (question == null) { EmptyState("题目不存在或已删除"); return@PageScaffold }
        // Version 0 means the preferred answer; any other number picks that version and falls back
        // to the preferred one if no row matches, so selecting 3 with only versions 1 and 2 shows
        // the preferred answer.
        val displayed = if (selectedVersion.intValue == 0) preferred.value
        else answers.value.firstOrNull { it.version == selectedVersion.intValue } ?: preferred.value
        CardBox { AnswerHeaderContent(question, displayed, answers)(this) }
        // Version buttons appear only when there are two or more answers, newest first after the
        // latest button.
        if (answers.value.size > 1) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                TextButton(onClick = ResetVersionAction(selectedVersion)) { LatestVersionLabel(selectedVersion)(this) }
                answers.value.sortedByDescending { it.version }.forEach { a ->
                    TextButton(onClick = SelectVersionAction(a, selectedVersion)) { AnswerVersionLabel(a, selectedVersion)(this) }
                }
            }
        }
        errorCode.value?.let { code ->
            ErrorBlock(
                code,
                onRetry = GenerateOrConfigureAction(hasSolveAi, q, generating, errorCode, streamText, errorDetail, stepsOpen),
                onOpenErrorPage = { nav.navigate(R.errorCodes(code)) },
                onFinish = { errorCode.value = null },
            )
            // The detail text is cut to 200 characters.
            if (errorDetail.value.isNotBlank()) TextLink(errorDetail.value.take(200)) {}
        }
        when {
            // Generating takes precedence, so during a regeneration the old answer is replaced by
            // the stream preview.
            generating.value -> CardBox { StreamingPreviewContent(streamText)(this) }
            displayed == null -> CardBox { NoAnswerContent(question, hasSolveAi, q, generating, errorCode, streamText, errorDetail, stepsOpen, nav)(this) }
            else -> {
                CardBox { AnswerCardBody(displayed)(this) }
                // Parsing is remembered per displayed answer id, so it reruns only when the shown
                // answer changes.
                val steps = remember(displayed.id) { parseSteps(displayed.stepsJson) }
                if (steps.isNotEmpty()) {
                    CardBox(title = "分步解析") {
                        TextLink(if (stepsOpen.value) "收起" else "展开", onClick = ToggleStepsAction(stepsOpen))
                        if (stepsOpen.value) steps.forEach { StepContent(it) }
                    }
                }
                val keyPoints = remember(displayed.id) { parseStringList(displayed.keyPointsJson) }
                if (keyPoints.isNotEmpty()) CardBox(title = "要点") { PitfallList(keyPoints) }
                val pitfalls = remember(displayed.id) { parseStringList(displayed.pitfallsJson) }
                if (pitfalls.isNotEmpty()) CardBox(title = "易错点") { PitfallList(pitfalls) }
                SecondaryButton("重新生成", enabled = !generating.value, onClick = ConfirmRegenAction(confirmRegen))
            }
        }
        // The manual answer button shows for any loaded question, whether or not it has an answer
        // or a generation is running.
        SecondaryButton("手写解析", onClick = ManualInputReset(manualText, manualOpen))
    }

    // The dialogs are composed outside the scaffold, so they can open over whichever state the
    // page body is in.
    if (confirmRegen.value) {
        AlertDialog(
            onDismissRequest = DismissRegenerateConfirm(confirmRegen),
            title = { Text("重新生成答案？") },
            text = { Text("会生成一个新版本，旧版本仍可切换查看。") },
            confirmButton = {
                TextButton(onClick = ConfirmRegenerateAction(confirmRegen, q, generating, hasSolveAi, errorCode, streamText, errorDetail, stepsOpen)) { Text("重新生成") }
            },
            dismissButton = { TextButton(onClick = DismissRegenerateConfirm(confirmRegen)) { Text("取消") } },
        )
    }
    if (manualOpen.value) {
        AlertDialog(
            onDismissRequest = CloseManualAction(manualOpen),
            title = { Text("手写解析") },
            text = {
                OutlinedTextField(
                    value = manualText.value,
                    onValueChange = ManualTextLimiter(manualText),
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("写下答案与思路（最多 5000 字）") },
                    supportingText = { Text("${manualText.value.length}/5000") },
                    maxLines = 10,
                )
            },
            confirmButton = {
                TextButton(onClick = ManualAnswerSubmit(scope, manualText, manualOpen, repo, questionId, answers, preferred, selectedVersion)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = CloseManualAction(manualOpen)) { Text("取消") } },
        )
    }
}
