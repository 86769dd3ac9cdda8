package com.quadabex.study.memory

/**
 * 记忆原子:一切进入"回忆"的内容最终沉淀为一张 [MemoryCard]。
 * 保存正文 [body]、来源 [sources] 与权重参数。
 */
data class MemoryCard(
    val id: String,
    val wing: String,
    val room: String,
    val kind: String,
    val body: String,
    val sources: List<String>,        // 来源 id
    val perspective: String,
    val sensitivity: String,
    val policy: String,
    val confidence: Double,
    val version: Int,
    val status: String,
    val authored: Long,

    // 权重
    val importance: Double,
    val emotion: Double,
    val strength: Double,
    val stability: Double,
    val lastAccess: Long,
    val salience: Double,

    val modelId: String?,             // 生成向量所用模型
    val vector: FloatArray?,          // 语义向量
    // openLoop: 本卡是否由「进行中」事项来;默认 false
    val openLoop: Boolean = false,
)
