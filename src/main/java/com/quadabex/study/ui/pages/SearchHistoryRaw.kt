/*
 * Reads the stored searchHistory text and yields an empty string if reading throws.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.data.Repo

internal fun searchHistoryRaw(repo: Repo): String =
    runCatching { repo.settings.getString("searchHistory", "") }.getOrDefault("")
