package com.quadabex.study.ai

/** 后台任务结果：result 为输出，error 为错误码（可空），detail 为可读详情 */
data class AiTaskOutcome(val result: String = "", val error: String? = null, val detail: String = "")
