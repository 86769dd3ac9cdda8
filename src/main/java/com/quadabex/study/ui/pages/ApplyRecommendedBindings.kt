package com.quadabex.study.ui.pages

import com.quadabex.study.ai.Capability
import com.quadabex.study.data.Repo

import kotlin.enums.EnumEntries

/** Apply the recommended model to every capability that has one. */
internal suspend fun applyRecommendedBindings(repo: Repo, caps: EnumEntries<Capability>) {
    val providers = repo.providers()
    for (c in caps) {
        // Capabilities without a recommendation are skipped and keep whatever binding they already
        // have.
        val rec = pickRecommended(c, providers) ?: continue
        repo.bind(c.key, rec.first, rec.second)
    }
}
