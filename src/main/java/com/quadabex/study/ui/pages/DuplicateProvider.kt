package com.quadabex.study.ui.pages

import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.util.now

/**
 * The copy never takes the original's primary or fallback role, and its test status starts empty.
 */
fun duplicateProvider(repo: Repo, id: String, p: ProviderConfig, name: String) {
    repo.upsertProvider(
        p.copy(
            id = id,
            displayName = name,
            // The copy gets its own key slot, derived from the new id
            keyAlias = "provider_key_$id",
            isPrimary = false,
            isBackup = false,
            lastTestAt = null,
            lastTestResult = null,
            createdAt = now()
        )
    )
}
