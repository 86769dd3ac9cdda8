/*
 * Deletes a provider and its stored key off the main thread, then shows a toast, clears the
 * selection if it was the deleted provider, and bumps a tick counter.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.util.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteProviderAndReset(
    context: Context,
    p: ProviderConfig,
    repo: Repo,
    keys: KeyStore,
    selectedIdState: MutableState<String?>,
    tickState: MutableIntState,
) {
    // Both removals run on the IO dispatcher, and the caller resumes only after both have
    // finished.
    withContext(Dispatchers.IO) {
        repo.deleteProvider(p.id)
        keys.remove(p.keyAlias)
    }
    toastMsg(context, "已删除，相关能力绑定需要重新设置")
    if (selectedIdState.value == p.id) selectedIdState.value = null
    tickState.intValue = tickState.intValue + 1
}
