/*
 * Runs a per-page task over a set of page indexes with bounded parallelism and turns the outcomes
 * into a list of page states. recognize skips pages already SUCCEEDED or EXCLUDED and starts one
 * child coroutine per remaining page. Each child takes a semaphore permit, reports RUNNING, runs
 * the task on workDispatcher, then reports its final state through stateDispatcher. The companion
 * functions rewrite existing state maps without running any task.
 */
package com.quadabex.study.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class OcrBatchCoordinator(
    concurrency: Int = DEFAULT_CONCURRENCY,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val stateDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    /**
     * Values outside 1..64 are clamped, so 0 becomes 1 and 100 becomes 64, and the semaphore
     * always has at least one permit.
     */
    private val concurrency = concurrency.coerceIn(1, 64)

    suspend fun recognize(
        pageIndexes: List<Int>,
        existing: Map<Int, OcrPageState> = emptyMap(),
        retryFailedOnly: Boolean = false,
        onState: (OcrPageState) -> Unit = {},
        task: suspend (Int) -> OcrPageTaskResult,
    ): List<OcrPageState> = coroutineScope {
        val gate = Semaphore(concurrency)
        // Duplicates are dropped and indexes sorted, so [3,1,3] becomes [1,3] and the returned
        // list follows ascending index.
        val requested = pageIndexes.distinct().sorted()
        val eligible = requested.filter { index ->
            val old = existing[index]
            // With retryFailedOnly, only pages whose old status is FAILED qualify; a page with no
            // prior state is skipped.
            old?.status != OcrPageStatus.SUCCEEDED &&
                old?.status != OcrPageStatus.EXCLUDED &&
                (!retryFailedOnly || old?.status == OcrPageStatus.FAILED)
        }
        val results = eligible.map { index ->
            async {
                gate.withPermit {
                    publish(OcrPageState(index, OcrPageStatus.RUNNING), onState)
                    val result = try {
                        val taskResult = withContext(workDispatcher) { task(index) }
                        val ocrResult = taskResult.result
                        // A result carrying a different page index counts as a failure instead of
                        // being stored under the wrong page.
                        if (ocrResult != null && ocrResult.pageIndex == index) {
                            OcrPageState(index, OcrPageStatus.SUCCEEDED, ocrResult)
                        } else {
                            OcrPageState(index, OcrPageStatus.FAILED, errorCode = taskResult.errorCode ?: "E1008")
                        }
                    } catch (ce: CancellationException) {
                        // Cancellation is rethrown so the whole scope cancels rather than
                        // recording a page failure.
                        throw ce
                    } catch (e: Exception) {
                        publish(
                            OcrPageState(index, OcrPageStatus.FAILED, errorCode = "E1011"),
                            onState
                        )
                        // The failed state is already published here, so returning early avoids a
                        // second publish below.
                        return@withPermit OcrPageState(index, OcrPageStatus.FAILED, errorCode = "E1011")
                    }
                    publish(result, onState)
                    result
                }
            }
        }.awaitAll()
        val byIndex = results.associateBy { it.pageIndex }
        // Skipped pages keep their old state; a requested page with neither a result nor prior
        // state becomes WAITING.
        requested.map { index -> byIndex[index] ?: existing[index] ?: OcrPageState(index, OcrPageStatus.WAITING) }
    }

    private suspend fun publish(state: OcrPageState, onState: (OcrPageState) -> Unit) {
        withContext(stateDispatcher) { onState(state) }
    }

    companion object {
        const val DEFAULT_CONCURRENCY = 20

        fun markUnavailable(
            pageIndexes: List<Int>,
            existing: Map<Int, OcrPageState>,
            errorCode: String,
        ): Map<Int, OcrPageState> = pageIndexes.distinct().sorted().associateWith { index ->
            val old = existing[index]
            if (old?.status == OcrPageStatus.SUCCEEDED || old?.status == OcrPageStatus.EXCLUDED) old
            else OcrPageState(index, OcrPageStatus.FAILED, errorCode = errorCode)
        }

        fun markInterrupted(existing: Map<Int, OcrPageState>): Map<Int, OcrPageState> =
            existing.mapValues { (_, state) ->
                if (state.status == OcrPageStatus.RUNNING || state.status == OcrPageStatus.WAITING) {
                    // Pages left RUNNING or WAITING become FAILED; all other states are kept
                    // unchanged.
                    state.copy(status = OcrPageStatus.FAILED, errorCode = "E1011")
                } else state
            }
    }
}
