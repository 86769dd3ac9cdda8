/*
 * Rewrites figure anchors in a question stem by passing each anchor's number through indexes. One
 * regex covers all three anchor forms, and each match is rebuilt in its own form. Anchors with no
 * mapping stay unchanged.
 */
package com.quadabex.study.ai

/**
 * 按 indexes 重编题干中的 `[图N]` / `⟨图N⟩` / `figure(N)` 引用。
 */
object OcrFigureAnchors {
    fun renumber(stem: String, indexes: Map<Int, Int>): String {
        if (indexes.isEmpty()) return stem
        val anchorRegex = Regex(
            // 组1：[图N]，组2：⟨图N⟩，组3：figure(N)
            "(?:\\[图\\s*(\\d+)\\]|⟨图\\s*(\\d+)⟩|figure\\s*\\(\\s*(\\d+)\\s*\\))",
        )
        return anchorRegex.replace(stem) { match ->
            // 取第一个非空捕获组（对应匹配到的分支）
            val idx = (1..3).firstNotNullOfOrNull { match.groups[it]?.value?.toIntOrNull() }
            val mapped = idx?.let { indexes[it] }
            when {
                // With indexes {2→1}, "[图 2]" becomes "[图1]", while "figure(3)" is kept.
                mapped == null -> match.value
                // 保持原锚点形式，只替换编号
                match.value.startsWith("[图") -> "[图$mapped]"
                match.value.startsWith("⟨图") -> "⟨图$mapped⟩"
                else -> "figure($mapped)"
            }
        }
    }

}
