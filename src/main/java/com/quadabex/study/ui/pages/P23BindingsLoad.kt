/*
 * Reloads providers and bindings from the repo into UI state, keying bindings by capability so a
 * later duplicate capability replaces an earlier one.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState

internal suspend fun p23BindingsLoad(repo: com.quadabex.study.data.Repo, providers: MutableState<List<com.quadabex.study.data.ProviderConfig>>, bindings: MutableState<Map<String, com.quadabex.study.data.ModelBinding>>) {
    providers.value = repo.providers()
    bindings.value = repo.bindings().associateBy { it.capability }
}
