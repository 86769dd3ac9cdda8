/*
 * Thrown when the memory store's key cannot be obtained. It carries a fixed message and an
 * optional cause.
 */
package com.quadabex.study.memory

class MemoryKeyUnavailableException(cause: Throwable? = null) : IllegalStateException(
    "记忆库密钥不可用；加密数据库已保留，请从加密导出恢复或联系支持",
    cause,
)
