/*
 * Fills a lazy list with one row per question in the trash state. Each row is drawn by
 * TrashItemContent, which gets the row index plus the scope, repo, toast, tick and confirmHard
 * state it needs.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class TrashLazyListBuilder(
    private val trash: MutableState<List<Question>>,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val toast: MutableState<String>,
    private val tick: MutableIntState,
    private val confirmHard: MutableState<Question?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Read once, so the count, the keys and the row lookups all use the same list.
        val list = trash.value
        lazyListScope.items(
            list.size,
            key = { index -> list[index].id },
        ) { index ->
            list.TrashItemContent(
                index,
                scope,
                repo,
                toast,
                tick,
                confirmHard,
            )
        }
    }
}
