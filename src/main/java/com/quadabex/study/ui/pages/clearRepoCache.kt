package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

/** 调用本地仓库的缓存清理接口，由调用方切到 IO 线程执行。 */
internal suspend fun clearRepoCache(repo: Repo) = repo.clearCache()
