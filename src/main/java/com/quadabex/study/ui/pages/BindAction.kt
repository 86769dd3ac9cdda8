/*
 * Wraps one tap on a model in the picker as a no-argument function object, so a click handler can
 * take it. It captures the capability, the chosen provider and model, and the UI state holders
 * that bind receives.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quadabex.study.ai.Capability
import com.quadabex.study.ai.ModelInfo
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

/** Named tap target for binding the picked model to the capability. */
internal class BindAction(
    private val capNow: Capability,
    private val provider: ProviderConfig,
    private val model: ModelInfo,
    private val scope: CoroutineScope,
    private val context: Context,
    private val repo: Repo,
    private val choosing: MutableState<Capability?>,
    private val tick: MutableIntState,
) : () -> Unit {
    /**
     * Only the provider and model ids go to bind, not the full config objects; each call forwards
     * the same captured values.
     */
    override fun invoke() =
        bind(scope, context, repo, choosing, tick, capNow, provider.id, model.id)
}
