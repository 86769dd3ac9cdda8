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
            name = name,
            // The copy gets its own key slot, derived from the new id
            keyAlias = "provider_key_$id",
            isPrimary = false,
            isFallback = false,
            lastTestedAt = null,
            lastTestStatus = null,
            updatedAt = now()
        )
    )
}
