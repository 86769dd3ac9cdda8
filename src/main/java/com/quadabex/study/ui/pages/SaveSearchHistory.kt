/*
 * Stores the list as a JSON array string under the searchHistory setting.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo
import com.quadabex.study.util.Json

// 将搜索历史以 JSON 数组保存到设置中，失败时忽略
internal suspend fun saveSearchHistory(repo: Repo, next: List<String>) {
    // Errors are swallowed silently.
    runCatching { repo.settings.putString("searchHistory", Json.arrayToString(next)) }
}
