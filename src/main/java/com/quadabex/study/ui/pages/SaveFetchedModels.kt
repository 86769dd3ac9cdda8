/*
 * Persists fetched model names as one comma-joined string under a settings key built from the
 * provider's id.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.QuadabexApp
import com.quadabex.study.ai.AiClient
import com.quadabex.study.data.ProviderConfig

internal fun saveFetchedModels(cfg: ProviderConfig, r: AiClient.ModelsResult) {
    QuadabexApp.instance.settings.putString("models.${cfg.id}", r.models.joinToString(","))
}
