package com.quadabex.study.data

/**
 * AI Provider 配置。
 * API Key 本体不保存在此，只存其别名（keyAlias）。
 */
data class ProviderConfig(
    val id: String,
    val templateId: String,
    val displayName: String,
    val protocol: String,
    val baseUrl: String,
    val keyAlias: String,                 // Key 别名；不存明文 Key
    val enabled: Boolean,
    val isPrimary: Boolean,
    val isBackup: Boolean,
    val defaultModel: String,
    val lastTestAt: Long?,
    val lastTestResult: String?,
    val createdAt: Long,
    val modelId: String = "",             // 该 provider 当前选用模型
    val visionModelId: String = "",       // 视觉模型
    val textModelId: String = "",         // 文本模型
    val advanced: AdvancedOptions = AdvancedOptions(), // 高级设置
)
