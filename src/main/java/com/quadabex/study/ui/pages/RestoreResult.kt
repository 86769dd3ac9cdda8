package com.quadabex.study.ui.pages

/** 恢复结果：快照 + 结果说明。 */
internal data class RestoreResult(
    val message: String,
    val snapshot: String
)
