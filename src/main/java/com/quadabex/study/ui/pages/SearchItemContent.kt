/*
 * Draws the search result at an index as a SearchResultRow, given the trimmed keyword and a new
 * OpenQuestionAction that shares this instance's navigator, scope, history and repository.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal data class SearchItemContent(
    private val items: List<Question>,
    private val keyword: MutableState<String>,
    private val nav: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val history: MutableState<List<String>>,
    private val repo: Repo,
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie inside items, or this lookup throws.
        val q = items[i]
        SearchResultRow(
            q,
            keyword.value.trim(),
            OpenQuestionAction(nav, q, keyword, coroutineScope, history, repo),
        )
    }
}
