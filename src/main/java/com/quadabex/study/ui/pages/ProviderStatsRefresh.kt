package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.Capability
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads the provider list and usage counters from repo. For example, 7 bindings with 5
 * capabilities shows 5 bound.
 */
internal suspend fun refreshProviderStats(
    repo: Repo,
    providersState: MutableState<List<ProviderConfig>>,
    boundCountState: MutableIntState,
    monthTokensState: MutableIntState,
    unknownUsageState: MutableIntState,
) {
    val list = repo.providers()
    // 已绑定数不超过能力总数
    boundCountState.intValue =
        repo.bindings().size.coerceAtMost(Capability.entries.size)
    monthTokensState.intValue = repo.monthTokens()
    unknownUsageState.intValue = repo.unknownUsageCount()
    // Swap the list on the main thread: written from IO it can change under the card row mid-measure.
    withContext(Dispatchers.Main) { providersState.value = list }
}
