package com.quadabex.study.ui.pages

/** StartResult：开始学习结果（仅内部使用） */
private data class StartResult(
    val setId: String? = null,
    val code: String? = null,
    val notice: String? = null,
    val detail: String? = null,
)
