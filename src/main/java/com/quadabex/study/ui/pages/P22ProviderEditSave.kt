/*
 * Saves an edited provider, then re-points, clears or leaves each capability binding that referred
 * to its old models. The key is stored under the config's alias first. The config is then
 * upserted, keeping the prior primary flag and test fields unless a new result r exists. A
 * provider with no bindings instead claims every capability that no other provider holds. The
 * count of repaired bindings goes out through fixedCount, written only when above zero.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.MutableState
import com.quadabex.study.ai.AiClient
import com.quadabex.study.util.now
import kotlin.jvm.internal.Ref

internal suspend fun p22ProviderEditSave(keys: com.quadabex.study.util.KeyStore, cfg: com.quadabex.study.data.ProviderConfig, key: String, repo: com.quadabex.study.data.Repo, r: AiClient.Result?, tag: String, fixedCount: Ref.IntRef, existing: MutableState<com.quadabex.study.data.ProviderConfig?>) {
    keys.put(cfg.keyAlias, key)
    // True when the stored list is empty or holds only this id, so a lone provider becomes primary
    // unless an existing config already carries a flag.
    val allSame = repo.providers().all { it.id == cfg.id }
    repo.upsertProvider(cfg.copy(
        isPrimary = (existing.value?.isPrimary ?: allSame),
        lastTestAt = (if (r != null) now() else existing.value?.lastTestAt),
        lastTestResult = (if (r != null) tag else existing.value?.lastTestResult),
    ))
    // Blank when there was no prior config, so then only blank bindings or the selection check
    // below trigger a sync.
    val oldModelId = existing.value?.modelId.orEmpty()
    val oldVisionModelId = existing.value?.visionModelId.orEmpty()
    // OCR falls back to the main model when no vision model is set; the value survives below only
    // if guessVision accepts it, otherwise null.
    val savedOcrModelId = cfg.visionModelId.ifBlank { cfg.modelId }
    var fixed = 0
    // Parsed from a comma-separated setting; an empty set means no model selection restricts the
    // targets.
    val selectedModels = com.quadabex.study.QuadabexApp.instance.settings
        .getString("models.${cfg.id}", "")
        .split(',')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toSet()
    val boundCaps = repo.bindings().filter { it.providerId == cfg.id }
    val visionOcrModelId = savedOcrModelId.takeIf {
        it.isNotBlank() && com.quadabex.study.ai.ProviderTemplates.guessVision(it)
    }
    for (b in boundCaps) {
        val isSelectedCurrentModel = selectedModels.isNotEmpty() && b.modelId !in selectedModels
        val shouldSync = b.modelId.isBlank() || (
            b.modelId == oldModelId ||
                (oldVisionModelId.isNotBlank() && b.modelId == oldVisionModelId) ||
                isSelectedCurrentModel
            )
        if (!shouldSync) continue
        // An OCR binding with no usable vision model is cleared, not bound to a text model.
        if (b.capability == "ocr" && visionOcrModelId == null) {
            repo.clearBinding(b.capability)
            fixed++
            continue
        }
        // The null OCR case continued above, so the assertion holds. With selection {a,b}: target
        // c clears the binding, target b over binding a rebinds, an equal target does nothing.
        val target = if (b.capability == "ocr") visionOcrModelId!! else cfg.modelId
        when {
            selectedModels.isNotEmpty() && target !in selectedModels -> {
                repo.clearBinding(b.capability)
                fixed++
            }
            target.isNotBlank() && b.modelId != target -> {
                repo.bind(b.capability, cfg.id, target)
                fixed++
            }
        }
    }
    // 此供应商尚无绑定时，把其他供应商未占用的能力默认绑定到此项。
    if (boundCaps.isEmpty()) {
        // Read fresh after the upsert; capabilities held by other providers are never taken over.
        val usedCaps = repo.bindings().filter { it.providerId != cfg.id }.map { it.capability }.toSet()
        for (c in com.quadabex.study.ai.Capability.entries) {
            if (c.key in usedCaps) continue
            if (c.key == "ocr") {
                // OCR gets a default only when a selection exists and contains the vision-capable
                // model.
                if (selectedModels.isNotEmpty() && visionOcrModelId != null && visionOcrModelId in selectedModels) {
                    repo.bind(c.key, cfg.id, visionOcrModelId)
                }
                continue
            }
            cfg.modelId.takeIf { it.isNotBlank() }
                ?.let { repo.bind(c.key, cfg.id, it) }
        }
    }
    if (fixed > 0) {
        fixedCount.element = fixed
    }
}
