/*
 * Keeps one process-wide capture session: ordered image paths, the selected index, per-image edits
 * and layered variants, cached preview files and one OCR draft record. Changing the image list,
 * OCR page states, draft forms or boundaries calls persistDraft, which runs onPersist only when it
 * is set. Removing or clearing images first passes the current batch id to onDiscardBatch. It then
 * resets the OCR record under a new batch id and deletes preview files. Reordering proceeds only
 * when canReorderImages allows it, given the image count and whether any OCR data exists.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.mutableStateMapOf
import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.util.Img
import com.quadabex.study.util.uuid
import java.io.File

/** 拍照会话状态：截图列表、裁切参数、预览与 OCR 草稿。 */
object CaptureSession {
    val images = mutableListOf<String>()
    val previewPaths = mutableStateMapOf<String, String>()
    var index = 0
    val edits = HashMap<String, ImgVariantEdit>()
    val layers = HashMap<String, Img.SavedVariants>() // 已分层的源图 → 变体
    /**
     * One immutable record; each setter below swaps in a copy with a single field changed.
     */
    private var ocrState = CaptureOcrSessionState("batch_${uuid()}", emptyMap(), emptyList(), emptyList())
    /**
     * Unlike the other OCR setters, changing the batch id does not call persistDraft.
     */
    var ocrBatchId: String
        get() = ocrState.batchId
        set(value) {
            ocrState = ocrState.copy(batchId = value)
        }
    var ocrPageStates: Map<Int, OcrPageState>
        get() = ocrState.pageStates
        set(value) {
            ocrState = ocrState.copy(pageStates = value)
            persistDraft()
        }
    var ocrDraftForms: List<OcrQuestionForm>
        get() = ocrState.draftForms
        set(value) {
            ocrState = ocrState.copy(draftForms = value)
            persistDraft()
        }
    var ocrBoundaries: List<BoundaryCandidate>
        get() = ocrState.boundaries
        set(value) {
            ocrState = ocrState.copy(boundaries = value)
            persistDraft()
        }
    var ocrInstalledSignature = ""
    var databaseGeneration = 0L
    var onPersist: (() -> Unit)? = null
    var onDiscardBatch: ((String) -> Unit)? = null

    fun add(path: String) {
        images.add(path)
        persistDraft()
    }

    fun current(): String? = images.getOrNull(index)

    fun previewPath(path: String): String {
        // A cached preview is reused only while its file still exists; otherwise the path is
        // resolved again.
        previewPaths[path]?.takeIf { File(it).isFile }?.let { return it }
        val e = edits[path]
        val variants = layers[path] ?: return path
        // Unlayered images and images with dirty edits show the source path; otherwise
        // Img.bestForOcr picks a variant, with view mode defaulting to 0.
        return if (e?.dirty == true) path else Img.bestForOcr(path, variants, e?.viewMode ?: 0)
    }

    fun setPreview(path: String, preview: File) {
        val old = previewPaths.put(path, preview.absolutePath)
        // Deletes the replaced preview file, unless the same file is being set again.
        if (old != null && old != preview.absolutePath) File(old).delete()
    }

    fun clearPreview(path: String) {
        previewPaths.remove(path)?.let { File(it).delete() }
    }

    fun canReorderImages(): Boolean = canReorderCaptureImages(
        images.size,
        ocrPageStates.isNotEmpty() || ocrDraftForms.isNotEmpty() || ocrBoundaries.isNotEmpty()
    )

    fun applyImageOrder(requested: List<String>): Boolean {
        if (!canReorderImages()) return false
        val reordered = applyCaptureImageOrder(images, requested) ?: return false
        val oldImages = images.toList()
        val oldIndex = index
        images.clear()
        images += reordered
        index = selectedCaptureImageIndex(oldImages, reordered, oldIndex)
        persistDraft()
        return true
    }

    fun editOf(path: String) = edits.getOrPut(path) { ImgVariantEdit() }

    fun removeAt(i: Int) {
        if (i in images.indices) {
            onDiscardBatch?.invoke(ocrBatchId)
            val r = images.removeAt(i)
            // Clamps the selection: with 3 images and index 2, removing one gives index 1;
            // removing the only image gives -1, which is raised to 0.
            index = index.coerceAtMost(images.size - 1).coerceAtLeast(0)
            edits.remove(r)
            layers.remove(r)
            clearPreview(r)
            ocrState = ocrState.resetForEmptyCapture("batch_${uuid()}")
            ocrInstalledSignature = ""
            persistDraft()
        }
    }

    fun clear() {
        onDiscardBatch?.invoke(ocrBatchId)
        images.clear(); index = 0; edits.clear(); layers.clear()
        // toSet keeps a file shared by several paths from being deleted twice.
        previewPaths.values.toSet().forEach { File(it).delete() }
        previewPaths.clear()
        ocrState = ocrState.resetForEmptyCapture("batch_${uuid()}")
        ocrInstalledSignature = ""
        persistDraft()
    }

    fun persistDraft() { onPersist?.invoke() }

}
