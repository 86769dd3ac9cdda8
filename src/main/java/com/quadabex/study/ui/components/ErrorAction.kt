/*
 * Names actionable-error intents, each carrying the text for its button.
 */
package com.quadabex.study.ui.components

/**
 * 可操作错误的动作意图，label 为对应按钮文字。
 */
enum class ErrorAction(val label: String) {
    NONE(""),
    RETRY("重试"),
    OPEN_PROVIDERS("去配置"),
    OPEN_BINDINGS("换模型"),
    OPEN_STORAGE("去清理")
}
