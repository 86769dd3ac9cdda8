/*
 * Runs the batch-entry OCR flow over Compose state holders: small readers and setters unwrap the
 * MutableState values, and persistOcr copies page states, draft forms and boundaries into
 * CaptureSession after each change so the session mirrors the screen. recognize queues one OCR
 * request per captured page, or marks every page unavailable when OCR is missing. installResults
 * merges finished page results into question forms, crops figure images on the IO dispatcher and
 * keeps edits the user made while the merge ran. Manual drafts are told apart by their "manual_"
 * id prefix, which installResults relies on to carry them through each merge.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quadabex.study.app
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.OcrBatchCoordinator
import com.quadabex.study.ai.OcrBatchMerger
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.OcrPageStatus
import com.quadabex.study.ai.OcrQuestionDraft
import com.quadabex.study.data.Kp
import com.quadabex.study.data.Question
import com.quadabex.study.data.Subject
import com.quadabex.study.util.Img
import com.quadabex.study.util.uuid
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun subjectsOf(state: MutableState<List<Subject>>): List<Subject> = state.value

private fun kpsOf(state: MutableState<List<Kp>>): List<Kp> = state.value

internal fun pageStatesOf(state: MutableState<Map<Int, OcrPageState>>): Map<Int, OcrPageState> = state.value

internal fun draftFormsOf(state: MutableState<List<OcrQuestionForm>>): List<OcrQuestionForm> = state.value

internal fun boundariesOf(state: MutableState<List<BoundaryCandidate>>): List<BoundaryCandidate> = state.value

private fun isRecognizing(state: MutableState<Boolean>): Boolean = state.value

private fun setRecognizing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isInstalling(state: MutableState<Boolean>): Boolean = state.value

private fun setInstalling(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorMessageOf(state: MutableState<String?>): String? = state.value

private fun pendingEditOf(state: MutableState<Pair<String, Question>?>): Pair<String, Question>? = state.value

private fun isEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun statusTextOf(state: MutableState<String>): String = state.value

internal fun persistOcr(
    pageStates: MutableState<Map<Int, OcrPageState>>,
    draftForms: MutableState<List<OcrQuestionForm>>,
    boundaries: MutableState<List<BoundaryCandidate>>,
) {
    // Copies the current values rather than the holders, so it must run after every set for
    // CaptureSession to match what the screen shows.
    CaptureSession.ocrPageStates = pageStatesOf(pageStates)
    CaptureSession.ocrDraftForms = draftFormsOf(draftForms)
    CaptureSession.ocrBoundaries = boundariesOf(boundaries)
}

internal fun updateForm(
    draftForms: MutableState<List<OcrQuestionForm>>,
    pageStates: MutableState<Map<Int, OcrPageState>>,
    boundaries: MutableState<List<BoundaryCandidate>>,
    draftId: String,
    transform: (OcrQuestionForm) -> OcrQuestionForm,
) {
    // Forms are matched by draft id; if none matches, the list is unchanged but still persisted.
    draftForms.set(draftFormsOf(draftForms).map {
        if (it.draft.id == draftId) transform(it) else it
    })
    persistOcr(pageStates, draftForms, boundaries)
}

internal fun createManualDraft(
    draftForms: MutableState<List<OcrQuestionForm>>,
    pageStates: MutableState<Map<Int, OcrPageState>>,
    boundaries: MutableState<List<BoundaryCandidate>>,
) {
    // The "manual_" prefix is what installResults filters on to keep hand-made drafts when OCR
    // results replace the list.
    val draft = OcrQuestionDraft(
        "manual_" + uuid(),
        "",
        "",
        "[]",
        emptyList(),
        emptyList(),
        "medium",
        "",
        emptyList(),
    )
    val nextForms = draftFormsOf(draftForms) + OcrQuestionForm(draft)
    draftForms.set(nextForms)
    persistOcr(pageStates, draftForms, boundaries)
}

internal suspend fun installResults(
    pageStates: MutableState<Map<Int, OcrPageState>>,
    draftForms: MutableState<List<OcrQuestionForm>>,
    context: Context,
    subjects: MutableState<List<Subject>>,
    boundaries: MutableState<List<BoundaryCandidate>>,
    results: List<OcrPageState>,
) {
    // Keyed by pageIndex; if two results share an index, the later one wins.
    pageStates.set(results.associateBy { it.pageIndex })
    CaptureSession.ocrPageStates = pageStatesOf(pageStates)
    // Pages that finished without a result are dropped before merging.
    val merged = OcrBatchMerger.merge(results.mapNotNull { it.result })
    // Snapshot taken before the IO suspension, so it can be compared with the forms as they stand
    // afterwards.
    val existingForms = draftFormsOf(draftForms).associateBy { it.draft.id }
    // Page indexes are 1-based to match recognize; images [a, b] give {1: a, 2: b}.
    val pagePaths = CaptureSession.images.mapIndexed { index, path -> index + 1 to path }.toMap()
    val mergedForms = withContext(Dispatchers.IO) {
        merged.questions.map { draft ->
            val previous = existingForms[draft.id]
            // A stem the user changed (different from the stem of the draft it came from)
            // survives; otherwise the new draft's stem is used.
            val stem = previous?.takeIf { it.stem != it.draft.stem }?.stem ?: draft.stem
            var figures = previous?.figurePaths.orEmpty()

            val sessionBase = File(context.filesDir, "images")
            val batchDirectory = File(sessionBase, CaptureSession.ocrBatchId)
            // Figures that already have a path keep it; only missing indexes are cropped, and a
            // missing page or failed crop leaves the figure absent so a later install tries again.
            draft.figures.forEach { figure ->
                if (!figures.containsKey(figure.index)) {
                    val sourcePath = pagePaths[figure.pageIndex]
                    val ocrImage = sourcePath?.let {
                        Img.bestForOcr(
                            it,
                            CaptureSession.layers[it],
                            CaptureSession.editOf(it).viewMode,
                        )
                    }
                    // Named by draft id and figure index, so cropping the same figure again writes
                    // to the same file.
                    val crop = File(batchDirectory, "figures/${draft.id}_${figure.index}.jpg")
                    if (ocrImage != null && Img.cropRelative(
                            ocrImage,
                            figure.x,
                            figure.y,
                            figure.width,
                            figure.height,
                            crop,
                        ) != null
                    ) {
                        figures = figures + (figure.index to crop.absolutePath)
                    }
                }
            }

            // New forms get the subject whose name equals subjectGuess exactly, or null when none
            // matches.
            previous?.copy(draft = draft, stem = stem, figurePaths = figures)
                ?: OcrQuestionForm(
                    draft = draft,
                    subject = subjectsOf(subjects).firstOrNull { it.name == draft.subjectGuess },
                    figurePaths = figures,
                )
        }
    }
    val latestForms = draftFormsOf(draftForms).associateBy { it.draft.id }
    // Three cases: a form deleted during OCR (previous present, latest gone) is dropped; a form
    // unchanged since the snapshot takes the merged version; a form that is new or edited in the
    // meantime keeps the latest copy.
    val protectedForms = mergedForms.mapNotNull { merged ->
        val latest = latestForms[merged.draft.id]
        val previous = existingForms[merged.draft.id]
        if (previous == null || latest != null) {
            // A form edited while OCR was running keeps the user's edits; only the new
            // draft and the freshly cropped figures are taken over.
            if (latest != null && latest != previous) {
                latest.copy(
                    draft = merged.draft,
                    figurePaths = merged.figurePaths + latest.figurePaths,
                )
            } else {
                merged
            }
        } else {
            null
        }
    }
    // Manual forms are read from the current state and placed after the OCR forms.
    val manualForms = draftFormsOf(draftForms).filter { it.draft.id.startsWith("manual_") }
    draftForms.set(protectedForms + manualForms)
    // Boundaries are replaced as a whole, not merged with earlier ones.
    boundaries.set(merged.boundaries)
    persistOcr(pageStates, draftForms, boundaries)
}

internal fun recognize(
    brain: Brain,
    isRunning: MutableState<Boolean>,
    pageStates: MutableState<Map<Int, OcrPageState>>,
    draftForms: MutableState<List<OcrQuestionForm>>,
    boundaries: MutableState<List<BoundaryCandidate>>,
    errorMessage: MutableState<String?>,
    batchId: String,
    retryFailed: Boolean = false,
) {
    // A run already in progress makes further calls do nothing until the flag is cleared
    // elsewhere.
    if (isRecognizing(isRunning)) return
    val pages = CaptureSession.images.toList()
    if (pages.isEmpty()) return
    // Without the OCR capability every page is marked unavailable with the error code, and the
    // running flag is never set.
    if (!brain.hasAi(Capability.OCR)) {
        pageStates.set(
            OcrBatchCoordinator.markUnavailable(
                pages.indices.map { it + 1 },
                pageStatesOf(pageStates),
                "E1001",
            ),
        )
        persistOcr(pageStates, draftForms, boundaries)
        errorMessage.value = "E1001"
        return
    }
    setRecognizing(isRunning, true)
    errorMessage.value = null
    // A full run resets every page to WAITING; a retry keeps existing states so the FAILED check
    // below can still see them.
    if (!retryFailed) {
        val waiting = pages.indices.associate { index ->
            val pageIndex = index + 1
            pageIndex to OcrPageState(pageIndex = pageIndex, status = OcrPageStatus.WAITING)
        }
        pageStates.set(waiting)
        CaptureSession.ocrPageStates = pageStatesOf(pageStates)
    }
    pages.forEachIndexed { index, path ->
        val pageIndex = index + 1
        // On retry only pages that failed before are sent again.
        if (retryFailed && pageStatesOf(pageStates)[pageIndex]?.status != OcrPageStatus.FAILED) return@forEachIndexed
        // The key joins batch id and page index, and the page's position and the total page count
        // go along with the image.
        app.userAi.ocr(
            "ocr:$batchId:$pageIndex",
            Img.bestForOcr(path, CaptureSession.layers[path], CaptureSession.editOf(path).viewMode),
            pageIndex,
            pages.size,
        )
    }
}
