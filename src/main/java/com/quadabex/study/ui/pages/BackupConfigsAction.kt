/*
 * Click callback that passes its captured context, scope, provider list state, repo and
 * backup-path state to backupConfigs, so a button can start the backup through one object.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

class BackupConfigsAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val providers: MutableState<List<ProviderConfig>>,
    private val repo: Repo,
    private val backupPath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        backupConfigs(context, scope, providers, repo, backupPath)
    }
}
