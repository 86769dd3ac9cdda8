/*
 * Adapts setPrimary into a no-argument click handler by capturing the scope, context, repo, tick
 * state and config when it is built, so the card can pass it straight to onClick.
 */
package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

import kotlinx.coroutines.CoroutineScope

internal class SetPrimaryAction(
    private val config: ProviderConfig,
    private val scope: CoroutineScope,
    private val context: Context,
    private val repo: Repo,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setPrimary(scope, context, repo, tick, config)
    }
}
