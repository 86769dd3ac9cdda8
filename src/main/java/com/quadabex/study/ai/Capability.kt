/*
 * Lists the AI capability domains, each pairing a lookup key with a display label.
 */
package com.quadabex.study.ai

/** AI 能力域。 */
enum class Capability(val key: String, val label: String) {
    OCR("ocr", "图片识别"),
    SOLVE("solve", "解题答案"),
    ANALYZE("analyze", "错题分析"),
    GENERATE("generate", "出题"),
    CHAT("chat", "对话答疑"),
    JUDGE("judge", "判分"),
    COMPANION("companion", "学习伙伴");

    /**
     * Key matching is exact and case-sensitive, so "OCR" also resolves to CHAT.
     */
    companion object {
        /** Unknown keys fall back to [CHAT]. */
        fun of(key: String): Capability = entries.firstOrNull { it.key == key } ?: CHAT
    }
}
