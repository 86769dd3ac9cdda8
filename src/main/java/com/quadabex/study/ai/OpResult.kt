package com.quadabex.study.ai

/**
 * 操作结果：[ok] 表示是否成功，[data] 为结果数据，[code] / [message] 为错误信息。
 */
data class OpResult<T>(
    val ok: Boolean,
    val data: T? = null,
    val code: String? = null,
    val message: String? = null,
)
