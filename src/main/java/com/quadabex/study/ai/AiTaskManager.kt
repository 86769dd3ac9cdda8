package com.quadabex.study.ai

import com.quadabex.study.ui.components.ErrorCatalog
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 按 owner 键管理 AI 后台任务：启动、运行、观察、停止、遗忘与重置。
 * 同一 owner 同时只运行一个任务；快照经 [store] 持久化，[databaseGeneration] 变化（恢复备份）后旧任务不再写库。
 */
class AiTaskManager(
    private val store: AiTaskPersistence,
    private val scope: CoroutineScope,
    /** 启动时哪些未完成任务标为中断。 */
    private val accept: (AiTaskSnapshot) -> Boolean = AiTaskAcceptAll,
    /** 每次发布快照后的回调。 */
    private val onPublish: (AiTaskSnapshot) -> Unit = AiTaskNoOp,
) {
    private val lock = Any()
    private val flows = ConcurrentHashMap<String, MutableStateFlow<AiTaskSnapshot?>>()
    private val running = ConcurrentHashMap<String, AiTaskHandle>()

    /** 数据库代次；恢复备份时加一。 */
    @Volatile var databaseGeneration: Long = 0L
        private set

    init {
        runCatching { interruptUnfinished() }
    }

    private fun flow(owner: String) = flows.getOrPut(owner) { MutableStateFlow(null) }

    fun observe(owner: String): StateFlow<AiTaskSnapshot?> = flow(owner)

    /** 读取 owner 的当前快照：运行中的任务优先，否则取库中最新一条并发布。 */
    fun load(owner: String): AiTaskSnapshot? {
        running[owner]?.let { return it.snapshot }
        val row = store.latest(owner)
        flow(owner).value = row
        return row
    }

    /** 启动 owner 的任务；同一 owner 正在运行的旧任务先停止。 */
    fun start(
        owner: String,
        kind: String,
        questionId: String? = null,
        sessionId: String? = null,
        artifacts: Map<String, String> = emptyMap(),
        block: suspend (AiTaskHandle) -> AiTaskOutcome,
    ): AiTaskHandle {
        stop(owner)
        val generation = databaseGeneration
        val initial = AiTaskSnapshot(owner = owner, kind = kind, questionId = questionId, sessionId = sessionId, artifacts = artifacts)
        val flow = flow(owner)
        flow.value = initial
        val publishRow = AiTaskStartHandleRow(flow)
        val handle = AiTaskHandle(
            initial,
            { row -> generation == databaseGeneration && store.save(row) },
            { row -> publishRow(row); onPublish(row) },
        )
        handle.job = scope.launch(Dispatchers.IO + handle.context.element(), CoroutineStart.LAZY) {
            val checkpoints = launch { AiTaskCheckpointLoop(handle).run() }
            try {
                handle.checkpoint()
                handle.finish(AiTaskOutcomeRunner(block, handle).run())
            } catch (e: CancellationException) {
                handle.stop()
                AiTaskStopCheck(handle).run()
            } catch (e: Exception) {
                handle.finish(AiTaskOutcome(error = ErrorCatalog.UNKNOWN_CODE, detail = e.message ?: e.javaClass.simpleName))
            } finally {
                checkpoints.cancel()
                running.remove(owner, handle)
            }
        }
        running[owner] = handle
        handle.job?.start()
        return handle
    }

    /** 停止 owner 正在运行的任务，保留已接收内容。 */
    fun stop(owner: String) {
        val handle = running.remove(owner) ?: return
        handle.stop()
        scope.launch(Dispatchers.IO) { AiTaskStopCheck(handle).run() }
    }

    /** 停止并撤销 owner 的全部记录。 */
    fun forget(owner: String) {
        stop(owner)
        store.revoke(owner)
        flow(owner).value = null
    }

    /** 以已完成快照保存草稿；代次已变时不写并返回 false。 */
    fun saveDraft(owner: String, payload: String, generation: Long): Boolean = synchronized(lock) {
        if (generation != databaseGeneration) return false
        val previous = store.latest(owner)
        val row = AiTaskSnapshot(
            id = previous?.id ?: java.util.UUID.randomUUID().toString(),
            owner = owner, kind = "draft", state = AiTaskState.DONE, result = payload,
            revision = (previous?.revision ?: 0L) + 1,
            createdAt = previous?.createdAt ?: System.currentTimeMillis(), updatedAt = System.currentTimeMillis(),
        )
        store.save(row).also { if (it) flow(owner).value = row }
    }

    /** 在代次未变时执行本地写入；代次已变则抛出。 */
    fun <T> commitLocal(generation: Long, block: () -> T): T = synchronized(lock) {
        check(generation == databaseGeneration) { "数据已恢复，本次写入作废" }
        block()
    }

    /** 恢复备份前：代次加一，停止全部任务并等待其结束。 */
    suspend fun reset() {
        val handles = synchronized(lock) {
            databaseGeneration++
            running.values.toList().also { running.clear() }
        }
        handles.forEach { it.stop() }
        AiTaskResetJoin(handles).run()
        flows.values.forEach { it.value = null }
    }

    /** 恢复备份后：新库中未完成的任务标为中断。 */
    fun resumeAfterRestore() {
        flows.values.forEach { it.value = null }
        interruptUnfinished()
    }

    private fun interruptUnfinished() {
        store.unfinished().filter(accept).forEach {
            store.save(it.copy(state = AiTaskState.INTERRUPTED, revision = it.revision + 1, updatedAt = System.currentTimeMillis()))
        }
    }
}
