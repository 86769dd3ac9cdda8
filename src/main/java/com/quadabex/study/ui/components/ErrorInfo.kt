package com.quadabex.study.ui.components

/**
 * 错误处置区结构化内容:
 *   - code: 错误代码
 *   - title: 一句话人话标题
 *   - reason: 原因(技术 or 业务)
 *   - fix: 用户该怎么做
 *   - action: 触发的动作(默认重试)
 *   - live: 是否处于活态显示(默认 true)
 *   - retryable: 重试能否解决(默认 true)
 */
data class ErrorInfo(
    val code: String,
    val title: String,
    val reason: String,
    val fix: String,
    val action: ErrorAction = ErrorAction.RETRY,
    val live: Boolean = true,
    val retryable: Boolean = true,
)
