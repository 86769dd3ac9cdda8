/*
 * Holds one provider's connection details and selectable models, and derives a default model id
 * for each capability from that list.
 */
package com.quadabex.study.ai

/**
 * 供应商模板：名称、分类、协议、地址、可选模型及 Key 说明。
 */
data class ProviderTemplate(
    val id: String,
    val name: String,
    val category: String,
    val protocol: String,            // LLM 协议格式
    val baseUrl: String,
    val models: List<ModelInfo>,     // 该供应商可选模型
    val keyHelp: String
) {
    /** 该供应商在某能力下的默认模型 id（OCR 优先取视觉模型，取不到时退回第一个模型）。 */
    fun defaultModel(cap: Capability): String? {
        val pick = if (cap == Capability.OCR) models.firstOrNull { it.vision } else models.firstOrNull()
        // An empty models list yields null for every capability.
        return pick?.id ?: models.firstOrNull()?.id
    }
}
