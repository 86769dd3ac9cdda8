package com.quadabex.study.ui.pages

import com.quadabex.study.ai.Capability
import com.quadabex.study.data.Repo

/** Bind a capability to (providerId, modelId). */
private suspend fun bindCapability(
    repo: Repo, cap: Capability, providerId: String, modelId: String,
) {
    // The repo identifies capabilities by key, not by the enum value.
    repo.bind(cap.key, providerId, modelId)
}
