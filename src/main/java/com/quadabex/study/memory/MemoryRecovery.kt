/*
 * Turns an error into a user message: a key-unavailable exception anywhere in the cause chain
 * wins, otherwise the operation plus the exception's class name.
 */
package com.quadabex.study.memory

fun memoryFailureMessage(error: Throwable, operation: String = "读取"): String {
    var current: Throwable? = error
    while (current != null) {
        if (current is MemoryKeyUnavailableException) {
            return "记忆库密钥不可用。加密数据库已保留，请使用加密备份恢复。"
        }
        current = current.cause
    }
    return "${operation}失败：${error.javaClass.simpleName}"
}
