/*
 * Tracks one AI task's row under a single lock. It publishes every change and persists the row at
 * checkpoints through persistRow. The request context's callbacks route state changes, retries,
 * artifacts and partial text into update, which bumps revision and timestamp and ignores rows that
 * are already terminal. complete runs the caller's work and persists the terminal row inside the
 * given transaction before exposing it, while finish and stop set a terminal state directly. When
 * persistRow returns false the context is cancelled and a CancellationException ends the work.
 */
package com.quadabex.study.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class AiTaskHandle internal constructor(
    initial: AiTaskSnapshot,
    internal val persistRow: (AiTaskSnapshot) -> Boolean,
    private val publish: (AiTaskSnapshot) -> Unit,
    private val withPersistence: ((() -> AiTaskOutcome) -> AiTaskOutcome) = { it() }
) {
    private val lock = Any()
    // Within this class the row is replaced only while holding lock.
    internal var value = initial
    internal var job: Job? = null
    val id: String get() = value.id
    val snapshot: AiTaskSnapshot get() = synchronized(lock) { value }

    // The first callback switches between WAITING_FOREGROUND and RUNNING, and the second counts
    // one more attempt. Each one checkpoints so that the change is saved at once.
    val context = AiRequestContext(
        { waiting ->
            update { it.copy(state = if (waiting) AiTaskState.WAITING_FOREGROUND else AiTaskState.RUNNING) }
            checkpoint()
        },
        {
            update { it.copy(attempts = it.attempts + 1, state = AiTaskState.RUNNING) }
            checkpoint()
        }
    ).apply {
        readArtifact = { key -> snapshot.artifacts[key] }
        writeArtifact = this@AiTaskHandle::artifact
        // Partial text goes under a key like "partial:r1" and is published but not checkpointed,
        // so it is saved only at the next checkpoint.
        recordPartial = { request, text -> update { it.copy(artifacts = it.artifacts + ("partial:$request" to text)) } }
        clearArtifacts = { prefix ->
            update { row -> row.copy(artifacts = row.artifacts.filterKeys { !it.startsWith(prefix) }) }
            checkpoint()
        }
        commitLocalWrite = { write -> commit { write() } }
    }

    // Returns without change on a terminal row. Otherwise revision goes up by one, for example
    // from 4 to 5, and publish runs inside the lock so listeners see revisions in order.
    private fun update(change: (AiTaskSnapshot) -> AiTaskSnapshot) = synchronized(lock) {
        if (value.state.terminal) return@synchronized
        val changed = change(value).copy(revision = value.revision + 1, updatedAt = System.currentTimeMillis())
        value = changed
        publish(changed)
    }

    fun append(delta: String) {
        if (delta.isNotEmpty()) update { it.copy(text = it.text + delta) }
    }

    fun replaceText(text: String) {
        update { it.copy(text = text) }
    }

    fun artifact(key: String, data: String) {
        update { it.copy(artifacts = it.artifacts + (key to data)) }
        checkpoint()
    }

    fun waitingConfirmation(waiting: Boolean) {
        update { it.copy(state = if (waiting) AiTaskState.WAITING_CONFIRMATION else AiTaskState.RUNNING) }
        checkpoint()
    }

    // Holding the lock while the block runs keeps a local write from interleaving with finish,
    // stop or update.
    fun <T> commit(block: () -> T): T = synchronized(lock) {
        context.checkActive()
        check(!value.state.terminal) { "AI task is already terminal" }
        block()
    }

    fun complete(
        transaction: ((() -> AiTaskOutcome) -> AiTaskOutcome),
        block: () -> AiTaskOutcome
    ): AiTaskOutcome = synchronized(lock) {
        context.checkActive()
        check(!value.state.terminal)
        // If block throws, candidate is never assigned and the exception leaves before value is
        // replaced.
        lateinit var candidate: AiTaskSnapshot
        // The terminal row is persisted inside the caller's transaction before it becomes visible.
        val outcome = withPersistence { transaction {
            val result = block()
            candidate = value.copy(
                state = if (result.error == null) AiTaskState.DONE else AiTaskState.FAILED,
                result = result.result,
                error = result.error,
                detail = result.detail,
                revision = value.revision + 1,
                updatedAt = System.currentTimeMillis()
            )
            // Throwing here aborts the caller's transaction callback, and the visible row stays as
            // it was.
            if (!persistRow(candidate)) throw CancellationException("AI task target was removed")
            result
        } }
        value = candidate
        publish(value)
        outcome
    }

    // Persists the current row. A false result means the target is gone, so the task is cancelled
    // and the caller is interrupted.
    fun checkpoint(): Unit = synchronized(lock) {
        if (!persistRow(value)) {
            context.cancel()
            throw CancellationException("AI task target was removed")
        }
    }

    internal fun finish(outcome: AiTaskOutcome) = synchronized(lock) {
        // A row already made terminal by complete or stop keeps its result.
        if (value.state.terminal) return
        var changed = value.copy(
            state = if (outcome.error == null) AiTaskState.DONE else AiTaskState.FAILED,
            result = outcome.result,
            error = outcome.error,
            detail = outcome.detail,
            revision = value.revision + 1,
            updatedAt = System.currentTimeMillis()
        )
        try {
            if (!persistRow(changed)) {
                context.cancel()
                // When the target is gone, the row is recorded as STOPPED with an empty result.
                changed = changed.copy(state = AiTaskState.STOPPED, result = "", detail = "任务目标已移除")
            }
        } catch (_: Exception) {
            // On a save error, the revision is bumped a second time, for example from 6 to 7. The
            // retry is best effort and its failure is ignored.
            context.cancel()
            changed = changed.copy(
                state = AiTaskState.FAILED, result = "", error = "LOCAL_SAVE",
                detail = "本地保存失败，请检查存储空间；接收内容暂保留在本次运行中", revision = changed.revision + 1
            )
            runCatching { persistRow(changed) }
        }
        value = changed
        publish(changed)
    }

    // Publishes STOPPED without calling persistRow and cancels the job after the state change.
    internal fun stop() = synchronized(lock) {
        if (!value.state.terminal) {
            context.cancel()
            val stopped = value.copy(state = AiTaskState.STOPPED, revision = value.revision + 1, updatedAt = System.currentTimeMillis())
            value = stopped
            publish(stopped)
            job?.cancel()
        }
    }
}
