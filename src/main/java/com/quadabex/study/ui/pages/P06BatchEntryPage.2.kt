package com.quadabex.study.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrBatchMerger
import com.quadabex.study.ai.OcrFigureAnchors
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.OcrPageStatus
import com.quadabex.study.ai.OcrQuestionSaveState
import com.quadabex.study.ai.OcrQuestionSaveStatus
import com.quadabex.study.ai.OcrSaveStateMachine
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Either dismisses a cross-page boundary candidate or merges the two drafts on either side of it.
private fun resolveBoundary(
    boundaries: MutableState<List<BoundaryCandidate>>,
    pages: MutableState<Map<Int, OcrPageState>>,
    forms: MutableState<List<OcrQuestionForm>>,
    candidate: BoundaryCandidate,
    merge: Boolean
) {
    // Dismissing only drops the candidate; both drafts stay as they are.
    if (!merge) {
        writeBoundaries(boundaries, readBoundaries(boundaries).filterNot { it == candidate })
        persist(pages, forms, boundaries)
        return
    }
    val current = readForms(forms)
    val left = current.indexOfFirst { it.draft.id == candidate.leftDraftId }
    val right = current.indexOfFirst { it.draft.id == candidate.rightDraftId }
    // A missing draft or a candidate pointing at one draft twice changes nothing and leaves the
    // candidate pending.
    if (left < 0 || right < 0 || left == right) return
    val leftForm = current[left]
    val rightForm = current[right]
    // All figures of the merged draft are numbered consecutively from 1.
    val diagrams = (leftForm.draft.figures + rightForm.draft.figures).mapIndexed { index, figure ->
        figure.copy(index = index + 1)
    }
    // Maps each right-hand figure's old index to its place after the left figures; with 2 left
    // figures, the right ones become 3 and 4.
    val renumber = rightForm.draft.figures.mapIndexed { index, figure ->
        figure.index to leftForm.draft.figures.size + index + 1
    }.toMap()
    val rightStem = OcrFigureAnchors.renumber(rightForm.stem, renumber)
    val stem = OcrBatchMerger.combineBoundaryText(leftForm.stem, rightStem)
    val diagramJson = OcrBatchMerger.combineDiagrams(
        leftForm.draft.diagramsJson,
        rightForm.draft.diagramsJson
    )
    val merged = leftForm.draft.copy(
        stem = stem,
        figures = diagrams,
        sourcePageIndexes = (leftForm.draft.sourcePageIndexes + rightForm.draft.sourcePageIndexes).distinct().sorted(),
        kpGuess = (leftForm.draft.kpGuess + rightForm.draft.kpGuess).distinct(),
        diagramsJson = diagramJson
    )
    val updated = leftForm.copy(
        draft = merged,
        stem = merged.stem,
        figurePaths = leftForm.figurePaths + rightForm.figurePaths.mapKeys {
            // Same offset as the renumbering above, so figure paths keep matching the renumbered
            // anchors in the stem.
            it.key + leftForm.draft.figures.size
        }
    )
    val next = readForms(forms).filterIndexed { index, _ -> index != right }.toMutableList()
    // The right form is removed first, so the slot is clamped to stay in range of the shorter
    // list.
    next[left.coerceAtMost(next.lastIndex)] = updated
    writeForms(forms, next)
    writeBoundaries(boundaries, readBoundaries(boundaries).filterNot { it == candidate })
    persist(pages, forms, boundaries)
}

private fun saveAll(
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
    if (readSaving(saving)) return
    val pageValues = readPageStates(pages).values
    // Every page must be finished or excluded before saving; only these three states block.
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
    // Set before launching, so a second tap returns at the guard above.
    writeSaving(saving, true)
    writeError(error, null)
    scope.launch {
        val states = readForms(forms).map {
            OcrQuestionSaveState(it.draft.id, it.saveStatus, it.savedQuestionId)
        }
        // Drafts are saved one at a time and the first error stops the loop; a later run picks up
        // the remaining retryable drafts.
        for (state in OcrSaveStateMachine.retryable(states)) {
            // Re-read on each pass because updateForm replaces the list; a draft no longer present
            // is skipped.
            val form = readForms(forms).firstOrNull { it.draft.id == state.draftId } ?: continue
            val subject = form.subject
            if (form.stem.isBlank() || subject == null) {
                writeError(error, draftLabel(form) + if (form.stem.isBlank()) "：请填写题目内容" else "：请选择学科")
                break
            }
            updateForm(forms, pages, boundaries, form.draft.id) {
                it.copy(saveStatus = OcrQuestionSaveStatus.SAVING, saveError = null)
            }
            val existingDuplicate = withContext(Dispatchers.IO) {
                findExisting(repo, form)
            }
            // A match stops the batch for the user to decide, unless this draft was marked to be
            // created anyway.
            if (existingDuplicate != null && forceCreate[form.draft.id] != true) {
                updateForm(forms, pages, boundaries, form.draft.id) {
                    it.copy(saveStatus = OcrQuestionSaveStatus.DUPLICATE)
                }
                writeDuplicate(duplicate, form.draft.id to existingDuplicate)
                break
            }
            val result = withContext(Dispatchers.IO) {
                saveQuestion(form, dbGeneration, repo, batchId, subject)
            }
            if (result.isSuccess) {
                val question = result.getOrThrow()
                updateForm(forms, pages, boundaries, form.draft.id) {
                    it.copy(saveStatus = OcrQuestionSaveStatus.SAVED, savedQuestionId = question.id)
                }
                // The force flag is cleared after success, so it applies to one save only.
                forceCreate.remove(form.draft.id)
            } else {
                val message = result.exceptionOrNull()?.message ?: "请重试"
                updateForm(forms, pages, boundaries, form.draft.id) {
                    it.copy(saveStatus = OcrQuestionSaveStatus.FAILED)
                }
                writeError(error, draftLabel(form) + "保存失败：" + message)
                break
            }
        }
        writeSaving(saving, false)
        // Completion is judged from the session's draft forms.
        val completed = CaptureSession.ocrDraftForms.map {
            OcrQuestionSaveState(it.draft.id, it.saveStatus, it.savedQuestionId)
        }
        if (readError(error) == null && OcrSaveStateMachine.isComplete(completed)) {
            CaptureSession.clear()
            Toast.makeText(context, "已保存，明天开始会提醒你复习", Toast.LENGTH_SHORT).show()
            // Clears the back stack down to a single home entry.
            nav.navigate("home") { popUpTo("home") { inclusive = true } }
        }
    }
}
