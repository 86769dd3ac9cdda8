/*
 * Application subclass that builds every app-wide service once in onCreate and exposes them
 * through the global app accessor. Order matters because each service takes earlier ones as
 * constructor arguments. The database feeds settings, both feed the repo, and the repo and key
 * store feed Brain. After construction, function references hook memory into Brain's and Repo's
 * callbacks. Repo deletions cancel the matching keyed AI tasks.
 */
package com.quadabex.study

import android.app.Application
import com.quadabex.study.ai.AiTaskManager
import com.quadabex.study.ai.AiTaskStore
import com.quadabex.study.ai.Brain
import com.quadabex.study.ai.UserAiTasks
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.data.Repo
import com.quadabex.study.learning.LearningContentCoordinator
import com.quadabex.study.memory.MemoryEngine
import com.quadabex.study.memory.MemoryVault
import com.quadabex.study.semantic.LearningCoordinator
import com.quadabex.study.semantic.LocalEmbedder
import com.quadabex.study.ui.pages.CaptureDraftStore
import com.quadabex.study.util.KeyStore
import com.quadabex.study.util.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 全局取应用单例。 */
val app: QuadabexApp get() = QuadabexApp.instance

/** 应用：一个全局协程域、一个数据库，其上建起仓库、AI 调度、后台学习与记忆。 */
class QuadabexApp : Application() {
    companion object {
        /**
         * Assigned at the start of onCreate; reading app before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: QuadabexApp
            private set
    }

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope
     * itself.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var database: AppDatabase
        private set
    lateinit var settings: SettingsStore
        private set
    lateinit var repo: Repo
        private set
    lateinit var brain: Brain
        private set
    lateinit var aiTasks: AiTaskManager
        private set
    lateinit var userAi: UserAiTasks
        private set
    lateinit var learning: LearningCoordinator
        private set
    lateinit var learningContent: LearningContentCoordinator
        private set
    lateinit var memory: MemoryEngine
        private set
    internal lateinit var captureDrafts: CaptureDraftStore
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any service is built, so code reached from the constructors below can already
        // use app.
        instance = this
        database = AppDatabase(this)
        settings = SettingsStore(database)
        repo = Repo(database, settings, filesDir)
        brain = Brain(repo, KeyStore(this))
        val embedder = LocalEmbedder(this)
        val vault = MemoryVault(this)
        learning = LearningCoordinator(database, repo, brain, embedder)
        memory = MemoryEngine(vault, database, repo, settings, brain, embedder)
        // The task store gets the vault's seal and unseal as function references.
        aiTasks = AiTaskManager(AiTaskStore(repo, vault::seal, vault::unseal), scope)
        userAi = UserAiTasks(aiTasks, repo, brain, embedder, memory::studyContext)
        learningContent = LearningContentCoordinator(repo, brain, aiTasks, scope)
        captureDrafts = CaptureDraftStore(aiTasks, repo, scope)
        // 长期记忆接入：提问与伴学注入记忆上下文，聊天消息入记忆，伴学聊天经记忆库加密。
        brain.memoryContext = memory::questionContext
        brain.companionMemoryContext = memory::companionContext
        repo.messageObserver = memory::capture
        repo.encodeCompanionChat = memory::encodeCompanionChat
        repo.decodeChat = memory::decodeChat
        // 题目删除时撤销其解题任务，会话删除时撤销其聊天任务。
        repo.invalidateAi = { questionId, sessionId ->
            questionId?.let { aiTasks.forget("solve:$it") }
            sessionId?.let { aiTasks.forget("chat:$it") }
        }
        // This runs on the IO dispatcher and is not awaited, so onCreate returns first. Any
        // failure is dropped and does not reach startup or the scope.
        scope.launch(Dispatchers.IO) { runCatching { repo.protectCompanionHistory() } }
    }
}
