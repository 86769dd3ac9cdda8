/*
 * Menu action that clears the menu target and then passes the chosen provider to duplicate. It
 * also passes the coroutine scope, context, repository, selected-id state and tick counter that
 * the function takes.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

/** 复制供应商菜单项点击：关闭菜单 → 复制 */
class ProviderDuplicateClick(private val p: ProviderConfig,
                             private val menuTarget: MutableState<ProviderConfig?>,
                             private val scope: CoroutineScope,
                             private val context: Context,
                             private val repo: Repo,
                             private val selectedId: MutableState<String?>,
                             private val tick: MutableIntState) : () -> Unit {
    override fun invoke() {
        menuTarget.value = null
        // The menu target is already null before duplicate is called, whatever the outcome of that
        // call.
        duplicate(scope, context, repo, selectedId, tick, p)
    }
}
