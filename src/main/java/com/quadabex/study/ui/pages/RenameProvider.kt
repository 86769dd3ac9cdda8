/*
 * Saves a copy of the provider with only its display name set to target.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo

fun renameProvider(repo: Repo, p: ProviderConfig, target: String) {
    repo.upsertProvider(p.copy(displayName = target))
}
