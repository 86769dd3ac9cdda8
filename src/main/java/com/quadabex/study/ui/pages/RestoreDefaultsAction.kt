/*
 * Packages everything restoreDefaults needs so a button can take it as a plain () -> Unit. The
 * provider list comes in as UI state rather than being read from the repository here.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Capability
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

import kotlin.enums.EnumEntries

import kotlinx.coroutines.CoroutineScope

/** Named tap target for restoring the recommended bindings. */
internal class RestoreDefaultsAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val providers: MutableState<List<ProviderConfig>>,
    private val repo: Repo,
    private val caps: EnumEntries<Capability>,
    private val tick: MutableIntState,
) : () -> Unit {
    /**
     * Forwards every captured value unchanged. caps is the full set of Capability enum entries, so
     * restoreDefaults sees every capability.
     */
    override fun invoke() =
        restoreDefaults(context, scope, providers, repo, caps, tick)
}
