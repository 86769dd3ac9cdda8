/*
 * Closes the database, warms up the repository, then reloads settings, returning only the outcome
 * of the settings reload.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

/**
 * 重新加载数据任务 body。
 */
internal class ReloadDataTask(
    private val repo: Repo,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        // Failures from closing and warming up are swallowed, so the later steps still run.
        runCatching { repo.db.close() }
        runCatching { repo.warmUp() }
        return runCatching { repo.settings.reload() }
    }
}
