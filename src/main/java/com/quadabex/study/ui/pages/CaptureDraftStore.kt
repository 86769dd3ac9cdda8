/*
 * Restores a saved capture draft into CaptureSession once at startup and then registers
 * CaptureSession callbacks that queue manager writes. The ready job loads the draft, restores it
 * on the main thread, and registers onPersist and onDiscardBatch. One coroutine drains the queue
 * only after ready completes, so writes run one at a time in the order they were sent.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.AiTaskManager
import com.quadabex.study.ai.OcrBatchCoordinator
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CaptureDraftStore(
    private val manager: AiTaskManager,
    private val repo: Repo,
    scope: CoroutineScope,
) {
    /**
     * Unlimited capacity means trySend from the callbacks does not fail for lack of room, and
     * writes wait here until the drain loop starts.
     */
    private val writes = Channel<() -> Unit>(Channel.UNLIMITED)

    val ready: Deferred<Unit> = scope.async {
        val saved = manager.load("capture-draft")?.result
        val subjectsSnapshot = repo.subjects()
        // 以下对 CaptureSession 的修改都在主线程上执行
        withContext(Dispatchers.Main) {
            CaptureSession.databaseGeneration = manager.databaseGeneration
            val sessionIsEmpty = CaptureSession.images.isEmpty() && CaptureSession.ocrDraftForms.isEmpty()
            // 仅在当前 Session 为空时恢复已保存的草稿，避免旧草稿覆盖现有状态
            if (sessionIsEmpty && !saved.isNullOrBlank()) {
                // If restoring throws, the error is dropped and the page states are still marked
                // interrupted below.
                runCatching { CaptureDraftCodec.restore(saved, subjectsSnapshot) }
                // Pages still running or waiting when the process ended count as interrupted
                // (retryable) until their task reports again.
                CaptureSession.ocrPageStates = OcrBatchCoordinator.markInterrupted(CaptureSession.ocrPageStates)
            }
            // 草稿恢复之后再注册持久化与丢弃批次的回调
            CaptureSession.onPersist = {
                val payload = CaptureDraftCodec.encode()
                val generation = CaptureSession.databaseGeneration
                writes.trySend { manager.saveDraft("capture-draft", payload, generation) }
            }
            CaptureSession.onDiscardBatch = { batchId ->
                // OCR 任务编号为 1..页数（至少按 9 页清）
                val pages = maxOf(9, CaptureSession.images.size)
                repeat(pages) { manager.stop("ocr:$batchId:${it + 1}") }
                val generation = CaptureSession.databaseGeneration
                writes.trySend {
                    // The generation is captured when the discard is requested, so if the database
                    // generation changes before this write runs, the forget calls are skipped even
                    // though the stop calls above have already run.
                    if (generation == manager.databaseGeneration) {
                        repeat(pages) { manager.forget("ocr:$batchId:${it + 1}") }
                        manager.forget("capture-draft")
                    }
                }
            }
        }
    }

    init {
        scope.launch {
            ready.await()
            // Each write runs inside runCatching, so one failing write does not end the loop.
            for (write in writes) runCatching(write)
        }
    }
}
