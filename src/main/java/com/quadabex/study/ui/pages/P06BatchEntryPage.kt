/*
 * Drives the screen where the photographed pages of a capture batch are recognised, the resulting
 * question drafts are checked and edited, and the drafts are saved as questions. P06EntryScreen
 * seeds its state from CaptureSession, restores or starts per-page recognition tasks, then polls
 * those tasks, turns their snapshots into page states and, once none is running, installs their
 * results as drafts and cross-page boundary candidates. The poll loop and resolveBoundary write
 * page, draft and boundary state back through persistOcr after changing it, so the batch can be
 * resumed. Boundary candidates are settled with resolveBoundary before saveAll walks the unsaved
 * drafts in order, stopping at the first one that needs the user, and saveQuestion copies each
 * draft's page layers and figures into the store.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrBatchMerger
import com.quadabex.study.ai.OcrFigureAnchors
import com.quadabex.study.ai.OcrPageCodec
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.OcrPageStatus
import com.quadabex.study.ai.OcrQuestionSaveState
import com.quadabex.study.ai.OcrSaveStateMachine
import com.quadabex.study.ai.OcrSaveStatus
import com.quadabex.study.app
import com.quadabex.study.data.Repo
import com.quadabex.study.util.Img
import com.quadabex.study.util.uuid
import java.io.File
import com.quadabex.study.data.AppDatabase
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
import com.quadabex.study.ui.components.QuestionContent
import com.quadabex.study.ui.components.QuestionContentData
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.components.StemText
import com.quadabex.study.ui.components.parseQuestionOptions
import com.quadabex.study.ui.components.rememberAiTask
import com.quadabex.study.ui.components.rememberBrain
import com.quadabex.study.ui.components.rememberRepo
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen state lives in Compose state holders that are passed by reference into the top-level
 * helpers and action objects below, so they read and write the same values the UI shows. Two
 * effects run: a one-off setup that loads reference data and restores or starts recognition, and a
 * polling loop that does nothing until setup has set tasksLoaded. saveAll refuses to save while
 * any page is unresolved or any boundary candidate is pending.
 */
@Composable
fun P06EntryScreen(nav: NavHostController) {
    val repo = rememberRepo()
    val brain = rememberBrain()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val subjects = remember { mutableStateOf<List<Subject>>(emptyList()) }
    val allKps = remember { mutableStateOf<List<Kp>>(emptyList()) }
    // Pages, drafts and boundaries start from the copies kept in CaptureSession, so reopening the
    // screen resumes the batch where it stood instead of starting empty.
    val pageStates = remember { mutableStateOf<Map<Int, OcrPageState>>(CaptureSession.ocrPageStates) }
    val forms = remember { mutableStateOf<List<OcrQuestionForm>>(CaptureSession.ocrDraftForms) }
    val boundaries = remember { mutableStateOf<List<BoundaryCandidate>>(CaptureSession.ocrBoundaries) }
    val recognizing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val duplicateDialog = remember { mutableStateOf<Pair<String, Question>?>(null) }
    val tasksLoaded = remember { mutableStateOf(false) }
    // Per draft id, true lets saveAll skip the duplicate check for that draft; saveAll removes the
    // entry once that draft is stored.
    val forceNew = remember { mutableStateMapOf<String, Boolean>() }
    // Id of the draft whose source menu is open; holding a single id means at most one source menu
    // is open at a time.
    val sourceFor = remember { mutableStateOf<String?>(null) }
    // Batch id and database generation are captured once, when the screen is first composed. The
    // poll loop stops when the session's batch id no longer matches, and saveQuestion refuses to
    // write if the generation has moved on.
    val batchId = remember { CaptureSession.ocrBatchId }
    val databaseGeneration = remember { CaptureSession.databaseGeneration }

    // Failed and duplicate-held saves count as unsaved, so the save button retries them together
    // with pending ones.
    fun unsavedCount() = forms.value.count {
        it.saveStatus == OcrSaveStatus.PENDING || it.saveStatus == OcrSaveStatus.FAILED ||
            it.saveStatus == OcrSaveStatus.DUPLICATE
    }

    // Runs once on first composition: reference data loads on IO, then drafts are restored before
    // deciding whether to start recognition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            subjects.value = repo.subjects()
            allKps.value = repo.kps()
        }
        // Drafts are replaced with what savedForms returns for this batch before anything is
        // persisted or recognised.
        forms.value = withContext(Dispatchers.IO) { savedForms(repo, forms, batchId) }
        persistOcr(pageStates, forms, boundaries)
        val observed = withContext(Dispatchers.IO) {
            // Task keys are "ocr:<batchId>:<page>" with 1-based page numbers, the same keys the
            // poll loop and the status rows use; a null value is treated as no task for that page.
            CaptureSession.images.indices.map { app.aiTasks.observe("ocr:$batchId:${it + 1}").value }
        }
        // Recognition starts on its own only for a fresh batch: images present, no page states yet
        // and no task found for any page. Returning to the screen with tasks already queued or
        // finished therefore does not launch them again.
        if (CaptureSession.images.isNotEmpty() && pageStates.value.isEmpty() && observed.all { it == null }) {
            recognize(brain, recognizing, pageStates, forms, boundaries, error, batchId)
        }
        if (CaptureSession.images.isEmpty() && forms.value.isEmpty()) {
            // With no photos and no drafts, the screen opens with one empty manual draft; the
            // action object is built and invoked at once.
            CreateManualDraftAction(forms, pageStates, boundaries)()
        }
        // Only now may the poll loop act, so it cannot install results over drafts that are still
        // being restored.
        tasksLoaded.value = true
    }

    // Polls the per-page OCR tasks and installs their results once no task is still running.
    LaunchedEffect(batchId) {
        var installedSignature = CaptureSession.ocrInstalledSignature
        // The loop ends once the session moves to another batch; leaving the screen also cancels
        // it, together with the effect.
        while (CaptureSession.ocrBatchId == batchId) {
            if (!tasksLoaded.value) {
                delay(100)
                continue
            }
            val snapshots = CaptureSession.images.indices.map {
                val page = it + 1
                page to app.aiTasks.observe("ocr:$batchId:$page").value
            }
            // Any page task that is not yet terminal keeps the screen in the recognizing state,
            // which disables the re-run buttons and shows the cancel button.
            recognizing.value = snapshots.any { it.second?.state?.terminal == false }
            val nextStates = pageStates.value.toMutableMap()
            snapshots.forEach { (page, snapshot) ->
                if (snapshot == null || pageStates.value[page]?.status == OcrPageStatus.EXCLUDED) return@forEach
                val state = when (snapshot.state) {
                    // A stored result that no longer parses fails the page instead of succeeding empty.
                    AiTaskState.DONE -> OcrPageCodec.parse(snapshot.result, page)
                        ?.let { OcrPageState(page, OcrPageStatus.SUCCEEDED, it) }
                        ?: OcrPageState(page, OcrPageStatus.FAILED, errorCode = "E1008")
                    // Queued and foreground-waiting tasks show as waiting. Any other non-terminal
                    // state shows as running, and any other terminal state fails the page with the
                    // task's own error or a fixed fallback code.
                    AiTaskState.QUEUED, AiTaskState.WAITING_FOREGROUND ->
                        OcrPageState(page, OcrPageStatus.WAITING)
                    else -> if (!snapshot.state.terminal) OcrPageState(page, OcrPageStatus.RUNNING)
                    else OcrPageState(page, OcrPageStatus.FAILED, errorCode = snapshot.error ?: "E1011")
                }
                nextStates[page] = state
            }
            // Map equality means an unchanged poll neither recomposes nor persists; only a real
            // change is written back.
            if (nextStates != pageStates.value) {
                pageStates.value = nextStates
                persistOcr(pageStates, forms, boundaries)
            }
            // The signature joins each page's number, task id and state, so a new task or a
            // changed state gives a different string. It is kept in CaptureSession so that results
            // already installed are not installed again after the screen is reopened.
            val signature = snapshots.joinToString { "${it.first}:${it.second?.id}:${it.second?.state}" }
            // Results install only when no task is running, the signature differs from the last
            // installed one and at least one page has a result. For example, a two-page batch
            // where one page failed and the other succeeded still installs the succeeded page's
            // result.
            if (snapshots.none { it.second?.state?.terminal == false } && signature != installedSignature && nextStates.any { it.value.result != null }) {
                installResults(pageStates, forms, context, subjects, boundaries, nextStates.values.toList())
                installedSignature = signature
                CaptureSession.ocrInstalledSignature = installedSignature
                persistOcr(pageStates, forms, boundaries)
            }
            delay(300)
        }
    }

    PageScaffold(
        title = "确认并保存",
        onBack = { nav.popBackStack() }
    ) {
        // Progress counts succeeded pages against all images, so failed and excluded pages never
        // count as done; saved drafts are counted against all drafts.
        val done = pageStates.value.values.count { it.status == OcrPageStatus.SUCCEEDED }
        val total = CaptureSession.images.size
        val saved = forms.value.count { it.saveStatus == OcrSaveStatus.SAVED }
        Text("识别进度：$done/$total 页完成 · $saved/${forms.value.size} 题已保存")
        if (CaptureSession.layers.isNotEmpty()) {
            // Pages without an edit record are left out. More than one distinct view mode among
            // the rest selects the per-page wording of the hint.
            val modes = CaptureSession.images.mapNotNull { CaptureSession.edits[it]?.viewMode }
            Hint(if (modes.distinct().size > 1) "识别逐页使用你在校正页选择的图像图层" else "识别使用你在校正页选择的图像图层")
        }
        // Rows are sorted by page number, and a page gets a row only once it has a state.
        pageStates.value.toSortedMap().forEach { (page, state) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("第 $page/$total 页：${pageStatusText(state)}", fontSize = TextSizes.aux, modifier = Modifier.weight(1f))
                if (state.status == OcrPageStatus.FAILED) {
                    // Retry re-runs recognition with retryFailed set and is offered on each failed
                    // row.
                    TextButton(onClick = {
                        recognize(brain, recognizing, pageStates, forms, boundaries, error, batchId, retryFailed = true)
                    }) { Text("重试") }
                    // A page that keeps failing can be left out so it no longer blocks saving.
                    TextButton(onClick = ExcludePage(page, state, pageStates, forms, boundaries)) { Text("排除") }
                }
            }
        }
        // One status row per page task.
        CaptureSession.images.indices.forEach { AiTaskStatus(rememberAiTask("ocr:$batchId:${it + 1}")) }
        if (recognizing.value) LoadingBlock("正在并发识别照片…")
        error.value?.let { ErrorCard(it, { error.value = null }) }
        // The empty state shows only when there are no drafts and nothing is being recognised, so
        // it does not flash while pages are still running.
        if (forms.value.isEmpty() && !recognizing.value) {
            EmptyState(
                "还没有识别到题目",
                "手动添加题目",
                { CreateManualDraftAction(forms, pageStates, boundaries)() }
            )
        }
        // Each pending candidate must be merged or kept apart before saveAll will save anything.
        boundaries.value.forEach { candidate ->
            Row(Modifier.fillMaxWidth().padding(vertical = Dimens.s1), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "相邻页题目可能续接，请确认",
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = AcceptBoundary(candidate, boundaries, pageStates, forms)) { Text("合并") }
                TextButton(onClick = RejectBoundary(candidate, boundaries, pageStates, forms)) { Text("保持分开") }
            }
        }

        // A draft is offered only the knowledge points whose subject id equals its chosen
        // subject's id and that have a parent, so top-level points are never offered.
        forms.value.forEachIndexed { index, form ->
            QuestionDraftSection(
                form,
                index,
                subjects.value,
                allKps.value.filter { it.subjectId == form.subject?.id && it.parentId != null },
                sourceFor.value == form.draft.id,
                SourceMenuToggle(form, sourceFor),
                FormUpdateHandler(form, forms, pageStates, boundaries),
                FormRemovalAction(forms, form, boundaries, pageStates),
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.s2), verticalAlignment = Alignment.Top) {
            // Cancel shows only while recognising. Retrying failed pages and re-recognising
            // everything are disabled while recognition is running.
            if (recognizing.value) SecondaryButton("取消识别", onClick = StopOcrTasks(batchId))
            if (pageStates.value.values.any { it.status == OcrPageStatus.FAILED }) SecondaryButton("重试失败页", !recognizing.value, onClick = RetryFailedPagesAction(brain, recognizing, pageStates, forms, boundaries, error, batchId))
            SecondaryButton("添加题目") { CreateManualDraftAction(forms, pageStates, boundaries)() }
            if (CaptureSession.images.isNotEmpty()) SecondaryButton("重新识别全部", !recognizing.value, onClick = RecognizeDefaultAction(brain, recognizing, pageStates, forms, boundaries, error, batchId))
        }
        // The label and the enabled state use the same count, so the button is disabled when no
        // draft is pending, failed or held as a duplicate, and while a save is under way.
        PrimaryButton(
            if (saving.value) "保存中…" else "保存未完成题目（${unsavedCount()}）",
            enabled = !saving.value && unsavedCount() > 0,
            onClick = SaveAllAction(scope, saving, pageStates, error, boundaries, forceNew, context, nav, forms, repo, duplicateDialog, databaseGeneration, batchId),
        )
    }

    // The pair holds the id of the draft that saveAll held back and the similar existing question.
    // The stem shown falls back to the plain stem when the stored stem is blank, and both
    // dismissing and cancelling clear the pair.
    duplicateDialog.value?.let { conflict ->
        val (draftId, existing) = conflict
        AlertDialog(
            onDismissRequest = ClearDuplicateAction(duplicateDialog),
            title = { Text("发现相似题目") },
            text = { StemText("题干与「${existing.stem.ifBlank { existing.stemPlain }}」相似。", maxLines = 6) },
            confirmButton = {
                TextButton(onClick = ConfirmDuplicateSaveAction(forceNew, draftId, duplicateDialog, scope, saving, pageStates, error, boundaries, context, nav, forms, repo, databaseGeneration, batchId)) { Text("仍然保存") }
            },
            dismissButton = { TextButton(onClick = ClearDuplicateAction(duplicateDialog)) { Text("取消") } }
        )
    }
}

// Either dismisses a cross-page boundary candidate or merges the two drafts on either side of it.
internal fun resolveBoundary(
    boundaries: MutableState<List<BoundaryCandidate>>,
    pages: MutableState<Map<Int, OcrPageState>>,
    forms: MutableState<List<OcrQuestionForm>>,
    candidate: BoundaryCandidate,
    merge: Boolean
) {
    // Keeping the drafts apart only drops the candidate; both drafts stay untouched.
    if (!merge) {
        writeBoundaries(boundaries, readBoundaries(boundaries).filterNot { it == candidate })
        persist(pages, forms, boundaries)
        return
    }
    val current = readForms(forms)
    val left = current.indexOfFirst { it.draft.id == candidate.leftDraftId }
    val right = current.indexOfFirst { it.draft.id == candidate.rightDraftId }
    // If either draft is no longer in the list, or both sides name the same draft, nothing changes
    // and the candidate stays pending.
    if (left < 0 || right < 0 || left == right) return
    val leftForm = current[left]
    val rightForm = current[right]
    // All figures of the merged draft are numbered consecutively from 1.
    val diagrams = (leftForm.draft.figures + rightForm.draft.figures).mapIndexed { index, figure ->
        figure.copy(index = index + 1)
    }
    // Maps each right figure's old index to its new one by position. With two figures on the left
    // and right figures indexed 1 and 2, the map is 1→3 and 2→4, which matches their positions in
    // the combined list above.
    val renumber = rightForm.draft.figures.mapIndexed { index, figure ->
        figure.index to leftForm.draft.figures.size + index + 1
    }.toMap()
    // Anchors in the right stem are rewritten with that map before the two stems are joined; the
    // left stem is used unchanged.
    val rightStem = OcrFigureAnchors.renumber(rightForm.stem, renumber)
    val stem = OcrBatchMerger.combineBoundaryText(leftForm.stem, rightStem)
    val diagramJson = OcrBatchMerger.combineDiagrams(
        leftForm.draft.diagramsJson,
        rightForm.draft.diagramsJson
    )
    // The merged draft keeps the left draft's id, number, options and confidence. Page lists are
    // unioned and sorted, so [1] and [2, 1] give [1, 2], and knowledge-point guesses keep
    // first-seen order without repeats.
    val merged = leftForm.draft.copy(
        stem = stem,
        figures = diagrams,
        sourcePageIndexes = (leftForm.draft.sourcePageIndexes + rightForm.draft.sourcePageIndexes).distinct().sorted(),
        kpGuess = (leftForm.draft.kpGuess + rightForm.draft.kpGuess).distinct(),
        diagramsJson = diagramJson
    )
    // The left form's edits, such as subject, answers and selections, carry over; of the right
    // form, only its stem and figure paths are kept.
    val updated = leftForm.copy(
        draft = merged,
        stem = merged.stem,
        figurePaths = leftForm.figurePaths + rightForm.figurePaths.mapKeys {
            // Same renumbering as above, so figure paths keep matching the renumbered anchors in
            // the stem.
            renumber[it.key] ?: (it.key + leftForm.draft.figures.size)
        }
    )
    // Forms are re-read and the right draft is dropped by position, so the merged draft takes the
    // left one's place. With left at 3 and right at 1, for example, the left draft sits at 2 after
    // the removal.
    val next = readForms(forms).filterIndexed { index, _ -> index != right }.toMutableList()
    // The right form is removed first, so a left form after it has moved up by one.
    next[if (right < left) left - 1 else left] = updated
    writeForms(forms, next)
    writeBoundaries(boundaries, readBoundaries(boundaries).filterNot { it == candidate })
    persist(pages, forms, boundaries)
}

/**
 * Validates the batch, then saves the retryable drafts one at a time in a coroutine, updating each
 * draft's status as it goes. The loop stops at the first draft that needs the user: a missing stem
 * or subject, a similar existing question, or a failed write. Once every draft in the session is
 * complete, the staged files are removed, the session is cleared and the app returns home.
 */
internal fun saveAll(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    pages: MutableState<Map<Int, OcrPageState>>,
    error: MutableState<String?>,
    boundaries: MutableState<List<BoundaryCandidate>>,
    forceCreate: SnapshotStateMap<String, Boolean>,
    context: Context,
    nav: NavHostController,
    forms: MutableState<List<OcrQuestionForm>>,
    repo: Repo,
    duplicate: MutableState<Pair<String, Question>?>,
    dbGeneration: Long,
    batchId: String
) {
    // A second tap while a save is running does nothing.
    if (readSaving(saving)) return
    val pageValues = readPageStates(pages).values
    // Only succeeded and excluded pages let saving go ahead. A failed, waiting or running page
    // blocks it with a prompt to retry or exclude that page.
    if (pageValues.any {
            it.status == OcrPageStatus.FAILED ||
                it.status == OcrPageStatus.WAITING ||
                it.status == OcrPageStatus.RUNNING
        }
    ) {
        writeError(error, "请先重试失败页，或将其标记为排除后再保存")
        return
    }
    if (readBoundaries(boundaries).isNotEmpty()) {
        writeError(error, "请先确认每个跨页题目的合并方式")
        return
    }
    // The flag is set before the coroutine starts, so the check at the top also stops quick
    // repeated taps.
    writeSaving(saving, true)
    writeError(error, null)
    // On the main thread as the toast and navigation need; the writes run on IO.
    scope.launch(Dispatchers.Main) {
        // Statuses are snapshotted once. OcrSaveStateMachine.retryable picks which drafts this run
        // attempts, and they are tried in the order it returns them.
        val states = readForms(forms).map {
            OcrQuestionSaveState(it.draft.id, it.saveStatus, it.savedQuestionId)
        }
        for (state in OcrSaveStateMachine.retryable(states)) {
            // Each draft is re-read by id because earlier iterations replace the list; a draft
            // removed in the meantime is skipped.
            val form = readForms(forms).firstOrNull { it.draft.id == state.draftId } ?: continue
            val subject = form.subject
            // This check runs before the status changes, so an incomplete draft keeps its status
            // and stops the run. When both stem and subject are missing, the stem message wins.
            if (form.stem.isBlank() || subject == null) {
                writeError(error, draftLabel(form) + if (form.stem.isBlank()) "：请填写题目内容" else "：请选择学科")
                break
            }
            updateForm(forms, pages, boundaries, form.draft.id) {
                it.copy(saveStatus = OcrSaveStatus.SAVING)
            }
            val existingDuplicate = withContext(Dispatchers.IO) {
                findExisting(repo, form)
            }
            // A similar question holds the draft as DUPLICATE and opens the dialog, unless the
            // draft's force flag is already set. The run stops here, and the remaining drafts wait
            // for the next save.
            if (existingDuplicate != null && forceCreate[form.draft.id] != true) {
                updateForm(forms, pages, boundaries, form.draft.id) {
                    it.copy(saveStatus = OcrSaveStatus.DUPLICATE)
                }
                writeDuplicate(duplicate, form.draft.id to existingDuplicate)
                break
            }
            // saveQuestion returns a Result rather than throwing, so a failed generation check or
            // file copy lands in the else branch with its message.
            val result = withContext(Dispatchers.IO) {
                saveQuestion(form, dbGeneration, repo, batchId, subject)
            }
            if (result.isSuccess) {
                val question = result.getOrThrow()
                updateForm(forms, pages, boundaries, form.draft.id) {
                    it.copy(saveStatus = OcrSaveStatus.SAVED, savedQuestionId = question.id)
                }
                // The flag is cleared once the draft is stored, so the map keeps only drafts that
                // are still waiting to be saved.
                forceCreate.remove(form.draft.id)
            } else {
                // A failure without a message falls back to a generic retry prompt.
                val message = result.exceptionOrNull()?.message ?: "请重试"
                updateForm(forms, pages, boundaries, form.draft.id) {
                    it.copy(saveStatus = OcrSaveStatus.FAILED)
                }
                writeError(error, draftLabel(form) + "保存失败：" + message)
                break
            }
        }
        // Completion is judged from the session's draft list, and only when this run wrote no
        // error.
        writeSaving(saving, false)
        val completed = CaptureSession.ocrDraftForms.map {
            OcrQuestionSaveState(it.draft.id, it.saveStatus, it.savedQuestionId)
        }
        if (readError(error) == null && OcrSaveStateMachine.isComplete(completed)) {
            // Each saved question took its own copy of its pages' layers; the pages' staged folders go.
            CaptureSession.layers.values.forEach { Img.deleteVariantDir(it.dir) }
            CaptureSession.clear()
            Toast.makeText(context, "已保存，明天开始会提醒你复习", Toast.LENGTH_SHORT).show()
            // The back stack is popped through the existing home entry and a fresh home is pushed,
            // so going back cannot return to this batch.
            nav.navigate("home") { popUpTo("home") { inclusive = true } }
        }
    }
}

// Editable card for one OCR question draft: subject, source, knowledge points,
// causes, difficulty, answers and note.
@Composable
internal fun QuestionDraftSection(
    form: OcrQuestionForm, index: Int,
    subjects: List<com.quadabex.study.data.Subject>,
    kps: List<com.quadabex.study.data.Kp>,
    sourceMenuOpen: Boolean, onSourceMenu: () -> Unit,
    onUpdate: (OcrQuestionForm) -> Unit, onDelete: () -> Unit
) {
    // Keyed on the draft id, so an open subject menu does not carry over to another draft when the
    // cards shift.
    var subjectMenu by remember(form.draft.id) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.s1)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
            .padding(Dimens.s2),
        verticalArrangement = Arrangement.spacedBy(Dimens.s1)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank draft number falls back to the card's 1-based position.
            Text(form.draft.number.ifBlank { "第 ${index + 1} 题" }, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(form.saveStatus.name.lowercase(), fontSize = TextSizes.aux)
            TextButton(onClick = onDelete) { Text("移除") }
        }
        if (form.draft.sourcePageIndexes.isNotEmpty()) {
            Text(
                "来源：第 ${form.draft.sourcePageIndexes.joinToString("、")} 页 · 置信度 ${form.draft.confidence}",
                fontSize = TextSizes.aux
            )
        }
        // Every field edit hands a copied form to onUpdate, and the field shows only what the
        // caller stores back.
        OutlinedTextField(
            value = form.stem, onValueChange = { onUpdate(form.copy(stem = it)) },
            modifier = Modifier.fillMaxWidth().height(150.dp), label = { Text("完整题干（可编辑）") }
        )
        // 题目预览：把当前题干、选项与题图即时渲染出来
        Text("题目预览", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note)
        // The preview renders from the current form, so it follows edits to the stem. Options and
        // diagrams come from the draft as recognised and cannot be edited here.
        QuestionContent(
            data = QuestionContentData(
                stem = form.stem,
                options = parseQuestionOptions(form.draft.optionsJson),
                figures = form.figurePaths,
                diagramsJson = form.draft.diagramsJson
            ),
            modifier = Modifier.fillMaxWidth(),
            stemStyle = TextStyle(fontSize = TextSizes.body, lineHeight = 24.sp)
        )
        // 没有裁切出图片的题图：提示裁切失败
        for (f in form.draft.figures.filter { it.index !in form.figurePaths }) {
            Text(
                "[图${f.index}] 图片裁切失败，预览保留占位",
                color = MaterialTheme.colorScheme.error, fontSize = TextSizes.aux
            )
        }
        Box {
            SecondaryButton(
                "学科：${form.subject?.name ?: "请选择"}",
                onClick = { subjectMenu = true }
            )
            // Picking a subject replaces the form's subject and closes the menu. The knowledge
            // points offered change with it, but points already selected stay selected.
            DropdownMenu(expanded = subjectMenu, onDismissRequest = { subjectMenu = false }) {
                subjects.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(s.name) },
                        onClick = { onUpdate(form.copy(subject = s)); subjectMenu = false }
                    )
                }
            }
        }
        // 知识点点选切换
        Text("知识点", fontSize = TextSizes.aux)
        androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(kps.size) { i ->
                val k = kps[i]
                // Each tap builds a new set without or with this name and hands a copied form up.
                // Names, as in kpGuess and as the save expects. The selection lives only in what
                // the caller stores from onUpdate.
                val on = k.name in form.selectedKps
                androidx.compose.material3.FilterChip(
                    selected = on, onClick = {
                        onUpdate(form.copy(selectedKps = if (on) form.selectedKps - k.name else form.selectedKps + k.name))
                    }, label = { Text(k.name) }
                )
            }
        }
        // The hint appears when the chosen subject offers no child knowledge points.
        if (kps.isEmpty()) Hint("可留空，之后 AI 会帮你归类")
        // 错因点选切换
        Text("错因", fontSize = TextSizes.aux)
        androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Causes come from the fixed list in AppDatabase and are stored by their text.
            items(AppDatabase.CAUSES.size) { i ->
                val c = AppDatabase.CAUSES[i]
                val on = c in form.selectedCauses
                androidx.compose.material3.FilterChip(
                    selected = on, onClick = {
                        onUpdate(form.copy(selectedCauses = if (on) form.selectedCauses - c else form.selectedCauses + c))
                    }, label = { Text(c) }
                )
            }
        }
        Box {
            // The caller owns this menu's open state through sourceMenuOpen, and onSourceMenu
            // serves both to open the menu and to dismiss it.
            SecondaryButton("来源：${batchSourceLabel(form.sourceType)}", onClick = onSourceMenu)
            DropdownMenu(expanded = sourceMenuOpen, onDismissRequest = onSourceMenu) {
                // Stored values are the keys that batchSourceLabel maps back to labels.
                listOf("homework" to "作业", "exam_weekly" to "周测", "exam_monthly" to "月考", "exam_mock" to "模拟卷", "other" to "其它")
                    .forEach { (value, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = { onUpdate(form.copy(sourceType = value)); onSourceMenu() }
                        )
                    }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("难度：", fontSize = TextSizes.aux)
            // Tapping the star that equals the current difficulty clears it to 0, and any other
            // star sets that value: at 3, tapping 3 gives 0 and tapping 5 gives 5. saveQuestion
            // stores 0 as no difficulty.
            for (i in 1..5) {
                Text(
                    if (i <= form.difficulty) "★" else "☆",
                    modifier = Modifier
                        .clickable { onUpdate(form.copy(difficulty = if (form.difficulty == i) 0 else i)) }
                        .padding(horizontal = 3.dp),
                    fontSize = TextSizes.pageTitle
                )
            }
        }
        OutlinedTextField(
            value = form.myAnswer, onValueChange = { onUpdate(form.copy(myAnswer = it)) },
            modifier = Modifier.fillMaxWidth(), label = { Text("我的答案") }
        )
        OutlinedTextField(
            value = form.correctAnswer, onValueChange = { onUpdate(form.copy(correctAnswer = it)) },
            modifier = Modifier.fillMaxWidth(), label = { Text("正确答案") }
        )
        OutlinedTextField(
            value = form.note, onValueChange = { onUpdate(form.copy(note = it)) },
            modifier = Modifier.fillMaxWidth(), label = { Text("笔记 / AI 解析") }
        )
    }
}

// Label builders for drafts, page status and batch sources, and small callbacks that write to Compose state.

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A number that is empty or only whitespace counts as missing, so the label falls back to the
 * draft's 1-based place in the batch, as its card shows it, e.g. the third draft gives "第 3 题".
 */
private fun draftLabel(form: OcrQuestionForm): String = form.draft.number.takeIf { it.isNotBlank() }
    ?: "第 ${CaptureSession.ocrDraftForms.indexOfFirst { it.draft.id == form.draft.id } + 1} 题"

/**
 * A failed page shows its error code when it has one, otherwise just the failure label.
 */
private fun pageStatusText(state: OcrPageState): String = when (state.status) {
    OcrPageStatus.WAITING -> "等待识别"
    OcrPageStatus.RUNNING -> "识别中"
    OcrPageStatus.SUCCEEDED -> "已完成"
    OcrPageStatus.FAILED -> "失败 ${state.errorCode.orEmpty()}"
    OcrPageStatus.EXCLUDED -> "已排除"
}

/**
 * Keys mirror the source menu's values; any unknown value falls back to the "other" label.
 */
private fun batchSourceLabel(source: String): String = when (source) {
    "homework" -> "作业"
    "exam_mock" -> "模拟卷"
    "exam_weekly" -> "周测"
    "exam_monthly" -> "月考"
    else -> "其它"
}

// Distinct JVM names keep the erased receiver types from clashing.
@JvmName("setSubjects")
internal fun MutableState<List<Subject>>.set(value: List<Subject>) { this.value = value }

@JvmName("setKps")
internal fun MutableState<List<Kp>>.set(value: List<Kp>) { this.value = value }

@JvmName("setPageStates")
internal fun MutableState<Map<Int, OcrPageState>>.set(value: Map<Int, OcrPageState>) { this.value = value }

@JvmName("setQuestionForms")
internal fun MutableState<List<OcrQuestionForm>>.set(value: List<OcrQuestionForm>) { this.value = value }

@JvmName("setBoundaryCandidates")
internal fun MutableState<List<BoundaryCandidate>>.set(value: List<BoundaryCandidate>) { this.value = value }

@JvmName("setText")
internal fun MutableState<String>.set(value: String) { this.value = value }

@JvmName("setQuestionPair")
internal fun MutableState<Pair<String, Question>?>.set(value: Pair<String, Question>?) { this.value = value }

internal fun readForms(state: MutableState<List<OcrQuestionForm>>): List<OcrQuestionForm> = state.value

internal fun writeForms(state: MutableState<List<OcrQuestionForm>>, value: List<OcrQuestionForm>) = state.set(value)

internal fun readBoundaries(state: MutableState<List<BoundaryCandidate>>): List<BoundaryCandidate> = state.value

internal fun writeBoundaries(state: MutableState<List<BoundaryCandidate>>, value: List<BoundaryCandidate>) = state.set(value)

private fun readPageStates(state: MutableState<Map<Int, OcrPageState>>): Map<Int, OcrPageState> = state.value

private fun readSaving(state: MutableState<Boolean>): Boolean = readBooleanState(state)

private fun writeSaving(state: MutableState<Boolean>, value: Boolean) = writeBooleanState(state, value)

private fun readError(state: MutableState<String?>): String? = state.value

private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

private fun writeDuplicate(state: MutableState<Pair<String, Question>?>, value: Pair<String, Question>?) = state.set(value)

/**
 * Alias for persistOcr with the same argument order, used by resolveBoundary.
 */
internal fun persist(
    pages: MutableState<Map<Int, OcrPageState>>,
    forms: MutableState<List<OcrQuestionForm>>,
    boundaries: MutableState<List<BoundaryCandidate>>,
) = persistOcr(pages, forms, boundaries)

/** 与题库里已有题目相似的旧题（按题干）。 */
private fun findExisting(repo: Repo, form: OcrQuestionForm): Question? = repo.findSimilarQuestion(form.stem.trim())

/**
 * 把一道草稿存进题库：所在页的图层与裁出的题图一起入库；同一批次同一草稿只存一次（ocr_draft_saves）。
 * 打开录入页之后数据库被换过（恢复备份等）就不再写入。
 */
private fun saveQuestion(form: OcrQuestionForm, dbGeneration: Long, repo: Repo, batchId: String, subject: Subject): Result<Question> = runCatching {
    // A changed generation throws inside runCatching, so the draft fails with this message instead
    // of writing into a different database.
    check(app.aiTasks.databaseGeneration == dbGeneration) { "数据已更换，请重新进入录题页" }
    // Source pages are 1-based while images are 0-based, and a page number outside the batch is
    // dropped: pages [2, 3] in a two-image batch keep only the second image. A page with no layer
    // record contributes no images.
    val pageImages = form.draft.sourcePageIndexes.mapNotNull { CaptureSession.images.getOrNull(it - 1) }.flatMap { source ->
        val layer = CaptureSession.layers[source] ?: return@flatMap emptyList()
        val quality = CaptureSession.edits[source]?.qualityJson.orEmpty()
        // Saving moves the staged folder into the question's own, so each question takes its own
        // staged copy and the next question from this page still finds the layers.
        val own = File(File(layer.dir).parentFile, "q_" + uuid())
        // Only layer paths that are set and exist as files are copied, and the quality JSON is
        // attached only to the original image.
        listOf("original" to layer.original, "rectified" to layer.rectified, "enhanced" to layer.enhanced, "thumb" to layer.thumb)
            .filter { (_, path) -> path.isNotEmpty() && File(path).isFile }
            .map { (kind, path) ->
                val copy = File(path).copyTo(File(own, File(path).name)).absolutePath
                val (w, h, size) = Img.fileMeta(copy)
                Repo.SavedImage(kind, copy, w, h, size, if (kind == "original") quality else "")
            }
    }
    // Figures are added in index order and only when their file exists. Unlike page layers, they
    // are passed by their current path, not copied.
    val figures = form.figurePaths.toSortedMap().filterValues { File(it).isFile }.map { (index, path) ->
        val (w, h, size) = Img.fileMeta(path)
        Repo.SavedImage("figure", path, w, h, size, figureIndex = index)
    }
    // Page images come before figures in the saved list. Difficulty 0 is stored as null,
    // low-confidence drafts are flagged for review, and an empty diagram array is stored as an
    // empty string.
    repo.saveOcrDraft(batchId, form.draft.id) {
        repo.saveQuestion(
            stem = form.stem.trim(),
            subjectId = subject.id,
            kpNames = form.selectedKps.toList(),
            tagNames = emptyList(),
            causeNames = form.selectedCauses.toList(),
            sourceType = form.sourceType,
            difficultyStars = form.difficulty.takeIf { it > 0 },
            myAnswer = form.myAnswer,
            correctAnswer = form.correctAnswer,
            note = form.note,
            images = pageImages + figures,
            needsReview = form.draft.confidence == "low",
            diagramsJson = form.draft.diagramsJson.takeIf { it != "[]" }.orEmpty(),
        )
    }
}
