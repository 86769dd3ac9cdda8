/*
 * Deletes a provider config and its stored key off the main thread, then shows a toast and
 * navigates back.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.navigation.NavHostController
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.util.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.deleteProviderAndPop(nav: NavHostController, p: ProviderConfig?, repo: Repo, keys: KeyStore) {
    // Both removals run on IO; a null provider skips them but still toasts and pops.
    withContext(Dispatchers.IO) {
        if (p != null) {
            repo.deleteProvider(p.id)
            keys.remove(p.keyAlias)
        }
    }
    this.toastMsg("已删除配置，相关能力绑定需要重新设置")
    nav.popBackStack()
}
