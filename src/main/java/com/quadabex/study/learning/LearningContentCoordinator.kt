/*
 * Keeps a pool of generated study content that is saved as a draft under one inventory owner, and
 * serializes every read and write of it behind a single mutex once the initial restore has
 * finished. Public mutations run a pool action inside a local commit, publish a snapshot through
 * the state flow, and roll the pool back if anything throws. Refill requests pass through a
 * RefillGate and are queued as Batch records. One consumer coroutine runs the batches in order: it
 * waits for the foreground, builds a source context from recent mistakes, and starts an AI task.
 * Batches are invalidated by bumping a per-kind token or by a database generation change, and
 * isCurrent is re-checked after every suspension.
 */
package com.quadabex.study.learning

import com.quadabex.study.ai.AiTaskManager
import com.quadabex.study.ai.AiTaskState
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class LearningContentCoordinator(
    internal val repo: Repo,
    internal val brain: Brain,
    internal val tasks: AiTaskManager,
    private val scope: CoroutineScope
) {
    /**
     * Built under the mutex for one batch. topics maps topic id to subject id, sources maps
     * question id to updatedAt, and references maps each "tN" label sent in request to its topic
     * and evidence question ids.
     */
    internal data class SourceContext(
        val request: JSONObject,
        val topics: Map<String, String>,
        val sources: Map<String, Long>,
        val references: Map<String, KnowledgeCardReference>
    )

    /**
     * epoch is the generation when the batch was queued and token is the kind's counter at that
     * time. manual marks explicit requests, which keep running even with automatic cards turned
     * off.
     */
    internal data class Batch(val kind: ContentKind, val epoch: Long, val token: Long, val manual: Boolean)

    companion object {
        /**
         * Key used with tasks.saveDraft and tasks.load for the encoded pool.
         */
        const val INVENTORY_OWNER = "learning-content:inventory"
        const val QUIET = "learningContent.quiet"
        const val AUTO_CARDS = "learningContent.autoCards"
    }

    /**
     * Guards pool, gate, batchTokens, generation and state writes; every method ending in Locked
     * expects it to be held.
     */
    internal val mutex = Mutex()
    /**
     * Database generation the pool was loaded from; a mismatch with tasks.databaseGeneration means
     * the pool is stale and must be restored.
     */
    private var generation = tasks.databaseGeneration
    internal var pool = ContentPool()
    private var gate = RefillGate()
    private val batches = Channel<Batch>(Channel.UNLIMITED)
    /**
     * Bumping a kind's value makes every queued or running batch of that kind fail isCurrent; a
     * missing key counts as 0.
     */
    private val batchTokens = mutableMapOf<ContentKind, Long>()
    internal val _state = MutableStateFlow(LearningContentState())
    val state: StateFlow<LearningContentState> = _state

    /**
     * The restore runs once. On failure it still sets ready=true together with a storageError, so
     * awaiting callers go on and mutate rejects them through its check.
     */
    val ready: Deferred<Unit> = scope.async {
        mutex.withLock {
            try {
                restoreLocked()
            } catch (_: Exception) {
                _state.value = _state.value.copy(ready = true, storageError = "学习内容暂不可读取，请稍后重试")
            }
        }
    }

    /**
     * Written outside the mutex by onForeground and polled by runBatch, hence volatile.
     */
    @Volatile private var foreground = false

    init {
        // The only consumer of batches, so batches run one at a time in queue order. A
        // non-cancellation failure frees the gate and shows an error status, but only if the batch
        // is still current.
        scope.launch {
            ready.await()
            for (batch in batches) {
                try {
                    runBatch(batch)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    mutex.withLock {
                        if (!isCurrent(batch)) return@withLock
                        gate.finished(batch.kind, false)
                        status(batch.kind, "内容准备未完成，点此查看", error = true)
                    }
                }
            }
        }
    }

    /**
     * The flag is set at once so a waiting batch sees it on its next poll. Going to the background
     * saves the pool; coming to the foreground refreshes the model label and asks for cards. A
     * generation change triggers a reload first.
     */
    fun onForeground(value: Boolean): Job {
        foreground = value
        return scope.launch {
            ready.await()
            mutex.withLock {
                if (generation != tasks.databaseGeneration && !restoreSafelyLocked()) return@withLock
                if (!value) {
                    if (_state.value.storageError == null) {
                        runCatching { persistLocked() }.onFailure { _state.value = _state.value.copy(storageError = "学习内容保存失败，请检查存储空间") }
                    }
                    return@withLock
                }
                refreshModelsLocked()
                if (_state.value.storageError == null) requestLocked(ContentKind.CARDS)
            }
        }
    }

    /**
     * Each of these public operations delegates to mutate with one action applied to the pool
     * under the lock.
     */
    suspend fun reserve(owner: String, exclusion: ContentExclusion): Unit = mutate(ReserveAction(owner, exclusion, this))

    suspend fun reveal(owner: String, index: Int): Unit = mutate(RevealAction(owner, index))

    suspend fun next(owner: String, index: Int, exclusion: ContentExclusion): Boolean = mutate(NextAction(owner, index, exclusion))

    suspend fun release(owner: String): Unit = mutate(ReleaseAction(owner))

    suspend fun report(id: String): Unit = mutate(ReportAction(id))

    /** 反馈一张已摆出的卡片：移出内容池，并在同一位置换上一张允许的新卡。 */
    suspend fun refresh(slot: ContentSlot, exclusion: ContentExclusion): Unit = mutate {
        it.report(slot.card.id)
        it.reserve(slot.owner, exclusion)
    }

    /**
     * Runs on IO after ready. The snapshot taken before the commit lets a failed action or save
     * restore the prior pool; state is not republished then, so observers keep the old pool. On
     * success a foreground refill request follows, since the action may have used up unread cards.
     */
    private suspend fun <T> mutate(block: (ContentPool) -> T): T = withContext(Dispatchers.IO) {
        ready.await()
        mutex.withLock {
            check(_state.value.storageError == null) { "学习内容暂不可读取" }
            val before = pool.snapshot()
            try {
                // The block and the save of the pool run as one local write.
                @Suppress("UNCHECKED_CAST")
                val result = tasks.commitLocal(generation, MutateResultAction({ block(this) }, this@LearningContentCoordinator)) as T
                _state.value = _state.value.copy(pool = pool.snapshot())
                if (foreground) requestLocked(ContentKind.CARDS)
                result
            } catch (exception: Exception) {
                pool = ContentPool(before)
                throw exception
            }
        }
    }

    /**
     * Load failures are absorbed into storageError by restoreSafelyLocked rather than thrown to
     * the caller.
     */
    suspend fun reloadAfterRestore() {
        ready.await()
        mutex.withLock { restoreSafelyLocked() }
    }

    /**
     * On failure the pool is emptied and the whole state is replaced, so quiet and autoCards fall
     * back to LearningContentState defaults until a later restore succeeds.
     */
    private suspend fun restoreSafelyLocked(): Boolean = try {
        restoreLocked()
        true
    } catch (_: Exception) {
        pool = ContentPool()
        _state.value = LearningContentState(ready = true, storageError = "学习内容暂不可读取，请稍后重试")
        false
    }

    fun setQuiet(value: Boolean) = scope.launch {
        ready.await()
        mutex.withLock {
            repo.settings.putBool(QUIET, value)
            _state.value = _state.value.copy(quiet = value)
        }
    }

    /**
     * AUTO_CARDS is written whatever kind is passed. Disabling bumps the token so pending batches
     * drop, stops the running task and blocks the gate; enabling resumes the gate and requests a
     * refill right away.
     */
    fun setAutomatic(kind: ContentKind, enabled: Boolean) = scope.launch {
        ready.await()
        mutex.withLock {
            repo.settings.putBool(AUTO_CARDS, enabled)
            _state.value = _state.value.copy(autoCards = enabled)
            if (!enabled) {
                batchTokens[kind] = (batchTokens[kind] ?: 0L) + 1L
                tasks.stop(kind.owner)
                gate.block(kind)
                status(kind, "自动准备已关闭")
            } else {
                gate.resume(kind)
                status(kind, "")
                requestLocked(kind)
            }
        }
    }

    /**
     * Reloads only when the generation changed or storage is in error, then makes an explicit
     * request, which bypasses the automatic setting.
     */
    fun retry(kind: ContentKind) = scope.launch {
        ready.await()
        mutex.withLock {
            if (generation != tasks.databaseGeneration || _state.value.storageError != null) {
                if (runCatching { restoreLocked() }.isFailure) {
                    _state.value = _state.value.copy(storageError = "学习内容暂不可读取")
                    return@withLock
                }
            }
            refreshModelsLocked()
            requestLocked(kind, explicit = true)
        }
    }

    /**
     * Saves the in-memory pool under the current database generation before restoring, so the
     * restore reads back this pool and not an older draft.
     */
    fun rebuildCache() = scope.launch {
        ready.await()
        mutex.withLock {
            try {
                val currentGeneration = tasks.databaseGeneration
                tasks.commitLocal(currentGeneration) {
                    check(tasks.saveDraft(INVENTORY_OWNER, ContentCodec.encode(pool.snapshot()), currentGeneration)) { "学习内容未保存" }
                }
                restoreLocked()
                requestLocked(ContentKind.CARDS, explicit = true)
            } catch (_: Exception) {
                _state.value = _state.value.copy(storageError = "学习内容仍无法保存，请检查存储空间后重试")
            }
        }
    }

    /**
     * Unknown ids are dropped and specificTopics narrows the rest; the loop then adds descendants
     * until a full pass adds none. Example: selecting A with B under A and C under B gives {A, B,
     * C}, whatever order kps lists them in.
     */
    suspend fun exclusion(topicIds: Set<String>): ContentExclusion = withContext(Dispatchers.IO) {
        val topics = repo.kps()
        val parents = topics.associate { it.id to it.parentId }
        val selected = specificTopics(topicIds.intersect(parents.keys), parents).toMutableSet()
        var changed: Boolean
        do {
            changed = false
            topics.forEach { topic -> if (topic.parentId in selected && selected.add(topic.id)) changed = true }
        } while (changed)
        ContentExclusion(selected)
    }

    /**
     * generation is set first so persistLocked and commitLocal use the new generation. An empty
     * pool is saved when no draft exists, and a draft that is not DONE makes the restore fail.
     */
    private suspend fun restoreLocked() {
        generation = tasks.databaseGeneration
        val saved = tasks.load(INVENTORY_OWNER)
        check(saved == null || saved.state == AiTaskState.DONE) { "学习内容暂不可读取" }
        pool = ContentPool(ContentCodec.decode(saved?.result.orEmpty()))
        tasks.commitLocal(generation) {
            if (saved == null) persistLocked()
            RestoreLockedAction(this@LearningContentCoordinator, saved).invoke()
        }
        gate = RefillGate()
        // Bumped so batches queued before the restore fail isCurrent.
        ContentKind.entries.forEach { batchTokens[it] = (batchTokens[it] ?: 0L) + 1L }
        val settings = repo.settings
        _state.value = LearningContentState(
            ready = true,
            pool = pool.snapshot(),
            autoCards = settings.getBool(AUTO_CARDS, true),
            quiet = settings.getBool(QUIET, false)
        )
        ContentKind.entries.forEach { kind ->
            val interrupted = tasks.load(kind.owner)
            // A kind whose last task did not finish stays blocked until an explicit retry.
            if (interrupted?.state in setOf(AiTaskState.INTERRUPTED, AiTaskState.STOPPED, AiTaskState.FAILED)) {
                gate.block(kind)
                status(kind, "上次准备未完成，可重试", active = false, error = true)
            }
        }
        refreshModelsLocked()
    }

    /**
     * Throws when saveDraft reports false, so the enclosing commit or runCatching sees the
     * failure.
     */
    internal fun persistLocked() {
        check(tasks.saveDraft(INVENTORY_OWNER, ContentCodec.encode(pool.snapshot()), generation)) { "学习内容未保存" }
    }

    private fun enabled(): Boolean = _state.value.autoCards

    private fun requestLocked(kind: ContentKind, explicit: Boolean = false) {
        // Parsed as (auto off and not explicit) or storage error.
        if (!enabled() && !explicit || _state.value.storageError != null) return
        // The gate decides from the unread card count whether a batch is due; the new token
        // supersedes any earlier batch of this kind.
        if (gate.request(kind, pool.unreadCards, explicit)) {
            status(kind, "等待空闲时补充", active = true)
            val token = (batchTokens[kind] ?: 0L) + 1L
            batchTokens[kind] = token
            batches.trySend(Batch(kind, generation, token, explicit))
        }
    }

    /**
     * Only the model part changes; the label, active and error flags are kept. Each kind writes
     * the same single cardStatus.
     */
    private fun refreshModelsLocked() {
        ContentKind.entries.forEach { kind ->
            val target = brain.target(Capability.GENERATE)
            val model = target?.let { "${it.provider.displayName} · ${it.model}" } ?: "未配置 AI"
            val current = _state.value.let { it.cardStatus }
            status(kind, current.label, current.active, current.error, model)
        }
    }

    /**
     * Every kind shares one cardStatus; a null model keeps the previous model text.
     */
    internal fun status(kind: ContentKind, label: String, active: Boolean = false, error: Boolean = false, model: String? = null) {
        val current = _state.value.let { it.cardStatus }
        val item = ContentBatchStatus(label, active, error, model ?: current.model)
        _state.value = _state.value.copy(cardStatus = item)
    }

    private fun sourceContext(): SourceContext {
        // Mistakes from the last 14 days
        val since = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000
        val recentIds = repo.db.db().rawQuery(
            "SELECT question_id,MAX(wrong_at) AS recent FROM mistake_records WHERE wrong_at>=? GROUP BY question_id ORDER BY recent DESC LIMIT 30",
            arrayOf(since.toString())
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        // Up to 30 distinct questions, most recent mistake first; deleted ones are skipped, and
        // when none remain the analysis set is used instead.
        val source = recentIds.mapNotNull { repo.question(it) }.filter { it.deletedAt == null }
            .ifEmpty { repo.questionsForAnalysis(limit = 30).filter { it.deletedAt == null } }
        val allKps = repo.kps()
        val parents = allKps.associate { it.id to it.parentId }
        val topicsByQuestion = source.associate { question -> question.id to specificTopics(repo.kpIdsOf(question.id), parents) }
        // Only topics that have a parent are kept, ranked by how many source questions mention
        // them, at most 12.
        val topics = allKps.filter { it.id in topicsByQuestion.values.flatten() && it.parentId != null }
            .sortedByDescending { topic -> source.count { topic.id in topicsByQuestion[it.id].orEmpty() } }.take(12)
        val subjects = repo.subjects().associateBy { it.id }
        // Evidence counts only questions from the topic's own subject; labels follow rank order,
        // t0 to t11.
        val references = topics.mapIndexed { index, topic ->
            val evidence = source.filter { topic.subjectId == it.subjectId && topic.id in topicsByQuestion[it.id].orEmpty() }
            "t$index" to KnowledgeCardReference(topic.id, evidence.map { it.id }.toSet())
        }.toMap()
        val topicJson = JSONArray()
        topics.forEachIndexed { index, topic ->
            val evidence = source.filter { it.id in references.getValue("t$index").sourceIds }
            topicJson.put(JSONObject().put("ref", "t$index").put("knowledge", topic.name).put("subject", subjects[topic.subjectId]?.name.orEmpty()).put("stage", topic.stage)
                .put("wrongCount", evidence.sumOf { it.wrongCount.coerceAtLeast(1) }).put("mistakes", JSONArray(evidence.flatMap { it.causeNames }.distinct())))
        }
        return SourceContext(
            request = JSONObject().put("topics", topicJson).put("avoid", JSONArray((pool.snapshot().cards.map { it.question } + pool.snapshot().slots.map { it.card.question }).takeLast(80))),
            topics = topics.associate { it.id to it.subjectId },
            sources = source.associate { it.id to it.updatedAt },
            references = references
        )
    }

    /**
     * The batch must match the loaded generation, the live database generation and the kind's
     * latest token.
     */
    internal fun isCurrent(batch: Batch): Boolean =
        batch.epoch == generation && batch.epoch == tasks.databaseGeneration && batchTokens[batch.kind] == batch.token

    /**
     * The mutex is released between phases so other callers can run. Each phase re-checks
     * isCurrent and returns quietly if the batch was superseded.
     */
    private suspend fun runBatch(batch: Batch) {
        val kind = batch.kind
        while (true) {
            // Polls every 300 ms until the app is in the foreground; a non-manual batch stops if
            // automatic cards get turned off.
            val ready = mutex.withLock {
                if (!isCurrent(batch) || !batch.manual && !enabled()) return
                foreground
            }
            if (ready) break
            delay(300)
        }
        val batchEpoch = batch.epoch
        val context = mutex.withLock {
            if (!isCurrent(batch) || _state.value.storageError != null) return
            sourceContext()
        }
        if (context.topics.isEmpty()) {
            mutex.withLock {
                if (!isCurrent(batch)) return
                gate.finished(kind, false)
                status(kind, "错题知识点整理后可准备小知识")
            }
            return
        }
        val handle = mutex.withLock {
            if (!isCurrent(batch)) return
            // The task body asks Brain.knowledgeCards and adds the accepted cards to the pool.
            tasks.start(kind.owner, "learning-content:${kind.name.lowercase()}") { handle ->
                RunBatchHandle(kind, this@LearningContentCoordinator, batch, context, batchEpoch).invoke(handle)
            }
        }
        // The wait happens without the mutex, so other operations keep going while the task runs.
        handle.job?.join()
        mutex.withLock {
            if (!isCurrent(batch)) return
            val result = handle.snapshot
            val completed = result.state == AiTaskState.DONE
            gate.finished(kind, completed)
            status(kind, result.detail.ifBlank { "内容准备未完成，可重试" }, error = !completed)
            // Stock is recorded only after a successful run, using the unread count at that
            // moment.
            if (completed) gate.observeStock(kind, pool.unreadCards)
        }
    }
}
