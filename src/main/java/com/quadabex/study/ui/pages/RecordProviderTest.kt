/*
 * Saves a provider's latest connection test: the current time, plus "ok" on success, otherwise the
 * result's code, or "fail" when that code is null.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.ProviderConfig
import com.quadabex.study.data.Repo
import com.quadabex.study.util.now

fun recordProviderTest(repo: Repo, config: ProviderConfig, res: AiClient.Result) {
    repo.upsertProvider(
        config.copy(
            lastTestAt = now(),
            lastTestResult = if (res.ok) "ok" else (res.code ?: "fail")
        )
    )
}
