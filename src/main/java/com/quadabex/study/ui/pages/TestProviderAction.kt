/*
 * Click callback that runs testProvider for its single provider p. All other arguments are shared
 * state or services captured at construction, so each provider card needs its own instance built
 * with that provider.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.util.KeyStore
import kotlinx.coroutines.CoroutineScope

class TestProviderAction(
    private val p: ProviderConfig,
    private val scope: CoroutineScope,
    private val testingId: MutableState<String?>,
    private val results: MutableState<Map<String, String>>,
    private val keys: KeyStore,
    private val repo: Repo,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        testProvider(scope, testingId, results, keys, repo, tick, p)
    }
}
