/*
 * Clears the repository cache on the IO dispatcher, then shows a confirmation toast.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import com.quadabex.study.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程清空缓存后提示用户。 */
internal suspend fun clearCacheAndToast(context: Context, repo: Repo) {
    withContext(Dispatchers.IO) { clearRepoCache(repo) }
    // This runs only after the clear returns, so an exception from clearing skips the toast.
    toastMsg(context, "缓存已清理")
}
