/*
 * Saves a copy of the provider with isPrimary set to true through upsertProvider.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

fun setPrimaryProvider(repo: Repo, p: ProviderConfig) {
    repo.upsertProvider(p.copy(isPrimary = true))
}
