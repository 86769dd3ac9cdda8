/*
 * Runs two background loops on an IO coroutine scope. A local loop, under a mutex, embeds question
 * stems one window at a time and maintains a vector index. A cloud loop, every 30 seconds, derives
 * knowledge paths for questions with pending learning events and marks those events done. Both
 * start and stop bump a shared generation counter, and each loop stops working once its captured
 * epoch no longer matches or active is false. stop cancels both jobs and returns a job that waits
 * for them before leaving foreground mode.
 */
package com.quadabex.study.semantic

import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.data.Repo
import com.quadabex.study.util.LogRing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LearningCoordinator(
    private val helper: AppDatabase,
    private val repo: Repo,
    private val brain: Brain,
    val embedder: LocalEmbedder,
    private val semanticEngine: QuestionEmbeddingEngine =
        LocalQuestionEmbeddingEngine(embedder)
) {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope or its sibling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tasks = SemanticTaskStore(helper)
    /**
     * Serializes task recovery, semantic processing and vector index maintenance inside the local
     * loop.
     */
    private val semanticMutex = Mutex()
    private var job: Job? = null
    private var cloudJob: Job? = null
    /**
     * Raised by both start and stop, so work captured under an older epoch sees a mismatch and
     * stops.
     */
    @Volatile private var generation = 0L
    @Volatile var active = false
        private set
    @Volatile var status = "等待前台处理"
        private set
    /**
     * Volatile because retrySemantic clears it from outside the loop; indexRetryAt is only read
     * and written inside the locked local loop.
     */
    @Volatile private var modelRetryAt = 0L
    private var indexRetryAt = 0L

    @Synchronized
    fun start() {
        active = true
        // A still-running local job keeps its epoch; the call only sets active again and creates
        // no new loops.
        if (job?.isActive == true) return
        val epoch = generation + 1L
        generation = epoch
        job = scope.launch {
            if (!active || epoch != generation) return@launch
            // The predicate lets the embedder check whether this run is still current.
            embedder.foreground(true) { active && epoch == generation }
            semanticMutex.withLock { tasks.recover() }
            while (isActive && active && epoch == generation) {
                // Stays true unless maintainVectorIndex returns false; a false result shortens the
                // wait below from 700 ms to 20 ms.
                var foundWork = true
                semanticMutex.withLock {
                    try {
                        if (active && epoch == generation) {
                            processSemantic(epoch)
                            if (active && epoch == generation &&
                                System.currentTimeMillis() >= indexRetryAt
                            ) {
                                runCatching { foundWork = helper.maintainVectorIndex() }
                                    .onFailure {
                                        // Index maintenance is skipped for 30 seconds after a
                                        // failure, while semantic processing continues.
                                        indexRetryAt = System.currentTimeMillis() + 30_000L
                                        LogRing.w("Learning", "Vector mirror pending " +
                                            it.javaClass.simpleName)
                                    }
                            }
                        }
                    } catch (cancelled: CancellationException) {
                        // Rethrown so cancellation ends the coroutine instead of being reported as
                        // an index error.
                        throw cancelled
                    } catch (error: Exception) {
                        status = "本地索引暂不可用：${error.javaClass.simpleName}"
                        LogRing.w("Learning", status)
                    }
                }
                delay(if (foundWork) 700L else 20L)
            }
        }
        cloudJob = scope.launch {
            while (isActive && active && epoch == generation) {
                // A failed pass is only logged; the loop still waits 30 seconds before the next
                // one.
                runCatching { processKnowledge(epoch) }
                    .onFailure { LogRing.w("Learning", "Knowledge pending " + it.javaClass.simpleName) }
                delay(30_000L)
            }
        }
    }

    @Synchronized
    fun stop(): Job {
        active = false
        // Invalidates the epoch captured by the running loops and by the foreground predicate
        // passed in start.
        val stopGeneration = generation + 1L
        generation = stopGeneration
        embedder.pause()
        val local = job
        val cloud = cloudJob
        job?.cancel()
        cloudJob?.cancel()
        // The returned job leaves foreground mode only after both loops finish, and only while no
        // later start or stop has changed the generation.
        return scope.launch {
            local?.join()
            cloud?.join()
            embedder.foreground(false) {
                !active && stopGeneration == generation
            }
        }
    }

    /**
     * Clearing the model backoff lets the next local iteration try the model at once; returns what
     * retryFailed reports.
     */
    fun retrySemantic(): Int {
        modelRetryAt = 0L
        return tasks.retryFailed()
    }

    fun semanticSummary(): String = tasks.summary()

    private fun isCurrent(epoch: Long) = active && epoch == generation

    /**
     * Handles at most one task per call: a removed question is finished, otherwise one missing
     * window is embedded and saved, then publishing is attempted.
     */
    private fun processSemantic(epoch: Long) {
        if (!isCurrent(epoch)) return
        val now = System.currentTimeMillis()
        if (now < modelRetryAt) return
        // A null task means nothing is due at this time, so the call ends.
        val task = tasks.next(now) ?: return
        try {
            val question = repo.question(task.questionId)
            if (question == null || question.deletedAt != null) {
                if (isCurrent(epoch)) tasks.finishRemoved(task, repo)
                return
            }
            val plan = semanticEngine.plan(question.stem)
            val savedWindows = tasks.prepare(task, question.stem, plan)
            // A negative count from prepare ends the call without embedding.
            if (savedWindows < 0 || !isCurrent(epoch)) return
            // Embeds at most one pending window per call.
            if (savedWindows < plan.windows.size) {
                // Example: with 3 windows and 1 saved, the status reads 2/3 and window index 1 is
                // embedded.
                status = "正在建立本地语义索引（${savedWindows + 1}/${plan.windows.size}）"
                val embedding = semanticEngine.infer(
                    plan.modelId,
                    plan.windows[savedWindows]
                )
                // A result from a different model than planned is thrown as EmbeddingSpaceChanged,
                // whose handler only releases the task.
                if (embedding.modelId != plan.modelId) {
                    throw EmbeddingSpaceChanged()
                }
                if (!isCurrent(epoch)) return
                if (!tasks.saveChunk(
                        task,
                        question.stem,
                        savedWindows,
                        plan.windows[savedWindows],
                        embedding
                    )
                ) {
                    return
                }
            }
            if (!isCurrent(epoch)) return
            tasks.requeueOtherModels(plan.modelId)
            // When publish returns false, the task is released for a later pass instead of failed.
            if (tasks.publish(task, repo)) {
                status = "本地语义索引已更新"
            } else tasks.release(task)
        } catch (cancelled: CancellationException) {
            tasks.release(task)
            throw cancelled
        } catch (stale: EmbeddingSpaceChanged) {
            tasks.release(task)
        } catch (unavailable: Exception) {
            // Only errors under a current epoch that are not model unavailability mark the task
            // failed. A stale epoch just releases it.
            if (!isCurrent(epoch)) {
                tasks.release(task)
            } else if (semanticEngine.unavailable) {
                // Model unavailability pauses all semantic work for 30 seconds; retrySemantic can
                // cancel that pause.
                modelRetryAt = now + 30_000L
                tasks.release(task)
                status = "本地模型不可用，已暂停；可手动重试"
                LogRing.w("Learning", status)
            } else {
                tasks.fail(task, now, unavailable)
                status = "部分题目索引失败，已继续处理其他题目"
                LogRing.w("Learning", unavailable.javaClass.simpleName)
            }
        } finally {
            // A run that became stale during any branch gives its task back.
            if (!isCurrent(epoch)) tasks.release(task)
        }
    }

    private suspend fun processKnowledge(epoch: Long) {
        coroutineScope {
            if (!active || !brain.hasAi(Capability.ANALYZE)) return@coroutineScope
            val db = helper.db()
            // One row per question with pending events: its highest pending seq, ordered by oldest
            // pending seq. The row count is capped by the AI parallelism setting, for example 3
            // rows when it is 3.
            val events = db.rawQuery(
                """SELECT MAX(seq),source_id FROM learning_events
            WHERE knowledge_done=0 GROUP BY source_id ORDER BY MIN(seq) LIMIT ?""",
                arrayOf(repo.settings.getAiParallelism().toString())
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(cursor.getLong(0) to cursor.getString(1))
                }
            }
            // Paths are fetched in parallel; stale runs and null knowledgePaths results yield null
            // and are dropped. Deleted or missing questions get an empty list.
            events.map { event ->
                async(Dispatchers.IO) {
                    if (!active || epoch != generation) return@async null
                    val question = repo.question(event.second)
                    val paths = if (question == null || question.deletedAt != null) {
                        emptyList()
                    } else {
                        brain.knowledgePaths(question) ?: return@async null
                    }
                    Triple(event, question, paths)
                }
            }.awaitAll().filterNotNull().forEach { (event, question, paths) ->
                if (!active || epoch != generation) return@coroutineScope
                db.beginTransaction()
                try {
                    val current = repo.question(event.second)
                    // If the question changed since the paths were computed, the transaction is
                    // not marked successful, so nothing is written and its events stay pending.
                    if (current?.stem == question?.stem &&
                        current?.subjectId == question?.subjectId &&
                        current?.deletedAt == question?.deletedAt) {
                        if (question == null || question.deletedAt != null) {
                            db.delete(
                                "question_paths",
                                "question_id=?",
                                arrayOf(event.second)
                            )
                        } else repo.mergeKnowledgePaths(
                            question.id,
                            question.subjectId,
                            paths.distinct()
                        )
                        // The bound is the seq read by the query, so an event added later stays
                        // pending; with max seq 42, event 43 keeps knowledge_done=0.
                        db.execSQL(
                            "UPDATE learning_events SET knowledge_done=1 WHERE source_id=? AND seq<=?",
                            arrayOf(event.second, event.first)
                        )
                        db.setTransactionSuccessful()
                    }
                } finally {
                    // Android SQLite commits here only when setTransactionSuccessful was called;
                    // otherwise it rolls back.
                    db.endTransaction()
                }
            }
        }
    }
}
