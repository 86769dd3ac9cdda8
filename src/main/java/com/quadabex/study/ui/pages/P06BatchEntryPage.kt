package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.quadabex.study.app
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageCodec
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.OcrPageStatus
import com.quadabex.study.ai.OcrSaveStatus
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Question
import com.quadabex.study.data.Subject
import com.quadabex.study.ui.components.AiTaskStatus
import com.quadabex.study.ui.components.EmptyState
import com.quadabex.study.ui.components.ErrorCard
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.LoadingBlock
import com.quadabex.study.ui.components.PageScaffold
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.components.rememberAiTask
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun P06EntryScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val subjects = remember { mutableStateOf<List<Subject>>(emptyList()) }
    val allKps = remember { mutableStateOf<List<Kp>>(emptyList()) }
    val pageStates = remember { mutableStateOf<Map<Int, OcrPageState>>(CaptureSession.ocrPageStates) }
    val forms = remember { mutableStateOf<List<OcrQuestionForm>>(CaptureSession.ocrDraftForms) }
    val boundaries = remember { mutableStateOf<List<BoundaryCandidate>>(CaptureSession.ocrBoundaries) }
    val recognizing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val duplicateDialog = remember { mutableStateOf<Pair<String, Question>?>(null) }
    val tasksLoaded = remember { mutableStateOf(false) }
    val forceNew = remember { mutableStateMapOf<String, Boolean>() }
    val sourceFor = remember { mutableStateOf<String?>(null) }
    // Read once on first composition. The poll loop stops when the session moves to another batch.
    val batchId = remember { CaptureSession.ocrBatchId }
    // The generation from when the screen opened is handed to the save steps.
    val databaseGeneration = remember { CaptureSession.databaseGeneration }

    // Failed saves count as unsaved, so the save button retries them together with pending ones.
    fun unsavedCount() = forms.value.count {
        it.saveStatus == OcrSaveStatus.PENDING || it.saveStatus == OcrSaveStatus.FAILED
    }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            subjects.value = repo.subjects()
            allKps.value = repo.allKp()
        }
        // The forms stored for this batch replace the session drafts before anything else reads
        // them.
        forms.value = withContext(Dispatchers.IO) { repo.loadOcrForms(batchId) }
        P06EntryScreenPersist(pageStates, forms, boundaries)
        val observed = withContext(Dispatchers.IO) {
            // Task keys are "ocr:<batchId>:<page>" with pages counted from 1. The same format is
            // used in the poll loop and the status rows below.
            CaptureSession.images.indices.map { app.aiTasks.observe("ocr:$batchId:${it + 1}").value }
        }
        // Recognition starts on its own only on first entry: there are images, no page states yet
        // and no task exists for any page. Re-entry while tasks exist just resumes polling.
        if (CaptureSession.images.isNotEmpty() && pageStates.value.isEmpty() && observed.all { it == null }) {
            P06EntryScreenRecognize(brain, recognizing, pageStates, forms, boundaries, error, batchId)
        }
        // With no photos and no saved forms, one blank draft is added so there is something to
        // edit.
        if (CaptureSession.images.isEmpty() && forms.value.isEmpty()) {
            P06EntryScreenCreateManualDraft(forms, pageStates, boundaries)
        }
        tasksLoaded.value = true
    }

    // Polls the per-page OCR tasks and installs their results once no task is still running.
    LaunchedEffect(batchId) {
        // Seeded from the session so that returning to this screen does not install the same task
        // results again.
        var installedSignature = CaptureSession.ocrInstalledSignature
        while (CaptureSession.ocrBatchId == batchId) {
            // Polling waits for the first load, so results are never merged into forms before the
            // saved forms have replaced them.
            if (!tasksLoaded.value) {
                delay(100)
                continue
            }
            val snapshots = CaptureSession.images.indices.map {
                val page = it + 1
                page to app.aiTasks.observe("ocr:$batchId:$page").value
            }
            // Null snapshots count as not running, so pages without a task never keep the loading
            // block on.
            recognizing.value = snapshots.any { it.second?.state?.terminal == false }
            val nextStates = pageStates.value.toMutableMap()
            snapshots.forEach { (page, snapshot) ->
                if (snapshot == null || pageStates.value[page]?.status == OcrPageStatus.EXCLUDED) return@forEach
                val state = when (snapshot.state) {
                    AiTaskState.DONE -> OcrPageState(
                        page, OcrPageStatus.SUCCEEDED,
                        OcrPageCodec.parse(snapshot.result, page)
                    )
                    AiTaskState.QUEUED, AiTaskState.WAITING_FOREGROUND ->
                        OcrPageState(page, OcrPageStatus.WAITING)
                    else -> if (!snapshot.state.terminal) OcrPageState(page, OcrPageStatus.RUNNING)
                    else OcrPageState(page, OcrPageStatus.FAILED, error = snapshot.error ?: "E1011")
                }
                nextStates[page] = state
            }
            // Map equality skips persisting and recomposing when no page changed during this poll.
            if (nextStates != pageStates.value) {
                pageStates.value = nextStates
                P06EntryScreenPersist(pageStates, forms, boundaries)
            }
            // Records page, task id and state for every page, e.g. "1:abc:DONE, 2:null:null", so a
            // new or re-run task changes the signature.
            val signature = snapshots.joinToString { "${it.first}:${it.second?.id}:${it.second?.state}" }
            // Results are installed only when no page task is still running, the task set differs
            // from the last install and at least one page has a result.
            if (snapshots.none { it.second?.state?.terminal == false } && signature != installedSignature && nextStates.any { it.value.result != null }) {
                P06EntryScreenInstallResults(pageStates, forms, context, subjects, boundaries, nextStates.values.toList())
                installedSignature = signature
                CaptureSession.ocrInstalledSignature = installedSignature
                P06EntryScreenPersist(pageStates, forms, boundaries)
            }
            delay(300)
        }
    }

    PageScaffold(
        title = "确认并保存",
        onBack = { nav.popBackStack() }
    ) {
        val done = pageStates.value.values.count { it.status == OcrPageStatus.SUCCEEDED }
        val total = CaptureSession.images.size
        val saved = forms.value.count { it.saveStatus == OcrSaveStatus.SAVED }
        Text("识别进度：$done/$total 页完成 · $saved/${forms.value.size} 题已保存")
        if (CaptureSession.layers.isNotEmpty()) {
            // Images with no edit are skipped. The per-page wording appears only when at least two
            // pages used different layers.
            val modes = CaptureSession.images.mapNotNull { CaptureSession.edits[it]?.viewMode }
            Hint(if (modes.distinct().size > 1) "识别逐页使用你在校正页选择的图像图层" else "识别使用你在校正页选择的图像图层")
        }
        // Page rows are listed in page order, whatever order the map holds them in.
        pageStates.value.toSortedMap().forEach { (page, state) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("第 $page/$total 页：${pageStatusText(state)}", fontSize = TextSizes.aux, modifier = Modifier.weight(1f))
                if (state.status == OcrPageStatus.FAILED) TextButton(onClick = {
                    P06EntryScreenRetryPage(page, state, pageStates, forms, boundaries)
                }) { Text("重试") }
            }
        }
        // One status row per page task.
        CaptureSession.images.indices.forEach { AiTaskStatus(rememberAiTask("ocr:$batchId:${it + 1}")) }
        if (recognizing.value) LoadingBlock("正在并发识别照片…")
        error.value?.let { ErrorCard(it, { error.value = null }) }
        if (forms.value.isEmpty() && !recognizing.value) {
            EmptyState(
                "还没有识别到题目",
                "手动添加题目",
                { P06EntryScreenCreateManualDraft(forms, pageStates, boundaries) }
            )
        }
        boundaries.value.forEach { candidate ->
            Row(Modifier.fillMaxWidth().padding(vertical = Dimens.s1), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "相邻页题目可能续接，请确认",
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { P06EntryScreenMergeBoundary(candidate, boundaries, pageStates, forms) }) { Text("合并") }
                TextButton(onClick = { P06EntryScreenSplitBoundary(candidate, boundaries, pageStates, forms) }) { Text("保持分开") }
            }
        }

        forms.value.forEachIndexed { index, form ->
            QuestionDraftSection(
                form,
                index,
                subjects.value,
                allKps.value.filter { it.subjectId == form.subject?.id && it.parentId != null },
                sourceFor.value == form.draft.id,
                { sourceFor.value = form.draft.id },
                { updated ->
                    forms.value = forms.value.map { if (it.draft.id == form.draft.id) updated else it }
                    // Each edit is persisted at once, so leaving the screen loses no changes.
                    P06EntryScreenPersist(pageStates, forms, boundaries)
                },
                {
                    forms.value = forms.value.filterNot { it.draft.id == form.draft.id }
                    P06EntryScreenPersist(pageStates, forms, boundaries)
                },
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.s2), verticalAlignment = Alignment.Top) {
            if (recognizing.value) SecondaryButton("取消识别") { P06EntryScreenCancel(batchId) }
            // Retry is disabled while any page is still being recognized.
            if (pageStates.value.values.any { it.status == OcrPageStatus.FAILED }) SecondaryButton("重试失败页", !recognizing.value) {
                P06EntryScreenRetryFailed(brain, recognizing, pageStates, forms, boundaries, error, batchId)
            }
            SecondaryButton("添加题目") { P06EntryScreenCreateManualDraft(forms, pageStates, boundaries) }
            if (CaptureSession.images.isNotEmpty()) SecondaryButton("重新识别全部", !recognizing.value) {
                P06EntryScreenRecognizeAll(brain, recognizing, pageStates, forms, boundaries, error, batchId)
            }
        }
        // Disabled during a save and when nothing is left unsaved, which blocks a second save
        // starting.
        PrimaryButton(
            if (saving.value) "保存中…" else "保存未完成题目（${unsavedCount()}）",
            enabled = !saving.value && unsavedCount() > 0
        ) {
            P06EntryScreenSave(scope, saving, pageStates, error, boundaries, forceNew, context, nav, forms, repo, duplicateDialog, databaseGeneration, batchId)
        }
    }

    duplicateDialog.value?.let { conflict ->
        val (draftId, existing) = conflict
        AlertDialog(
            onDismissRequest = { duplicateDialog.value = null },
            title = { Text("发现相似题目") },
            text = { StemText("题干与「${existing.stem.ifBlank { existing.stemPlain }}」相似。", maxLines = 6, math = false) },
            confirmButton = {
                TextButton(onClick = {
                    P06EntryScreenConfirmDuplicate(forceNew, draftId, duplicateDialog, scope, saving, pageStates, error, boundaries, context, nav, forms, repo, databaseGeneration, batchId)
                }) { Text("仍然保存") }
            },
            dismissButton = { TextButton(onClick = { duplicateDialog.value = null }) { Text("取消") } }
        )
    }
}
