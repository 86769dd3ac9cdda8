/*
 * Confirms a rename: it clears the rename target, then forwards the provider and the current
 * rename text to rename, together with the scope, context, repository and tick state.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

/** 重命名弹窗的确认按钮：关闭弹窗并保存名称 */
class ProviderRenameConfirmClick(private val p: ProviderConfig,
                                 private val renameTarget: MutableState<ProviderConfig?>,
                                 private val renameText: MutableState<String>,
                                 private val scope: CoroutineScope,
                                 private val context: Context,
                                 private val repo: Repo,
                                 private val tick: MutableIntState) : () -> Unit {
    override fun invoke() {
        val config = p
        renameTarget.value = null
        // renameText.value is read at click time rather than at construction, so the latest typed
        // name is used; it is passed as is, with no trimming or empty check here.
        rename(scope, context, repo, tick, config, renameText.value)
    }
}
