/*
 * Keeps one process-wide key, total and question list in mutable fields; being private, only this
 * file can reach them.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Question

// ─────────────────────────────────────────────────────────────────────────────
// 错题（本）
// ─────────────────────────────────────────────────────────────────────────────
private object BookListCache {
    var key: String = ""
    var total: Int = 0
    var list: List<Question> = emptyList()
}
