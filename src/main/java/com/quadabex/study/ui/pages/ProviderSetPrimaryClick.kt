/*
 * Menu action that makes a provider the primary one. It nulls the menu target first, then hands
 * the provider to setPrimary with the scope, context, repository and tick state.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

/** 设为主供应商菜单项点击：先关闭菜单 → 设为主供应商 */
class ProviderSetPrimaryClick(private val p: ProviderConfig,
                              private val menuTarget: MutableState<ProviderConfig?>,
                              private val scope: CoroutineScope,
                              private val context: Context,
                              private val repo: Repo,
                              private val tick: MutableIntState) : () -> Unit {
    override fun invoke() {
        menuTarget.value = null
        // Unlike duplicate, setPrimary gets no selectedId state from this action.
        setPrimary(scope, context, repo, tick, p)
    }
}
