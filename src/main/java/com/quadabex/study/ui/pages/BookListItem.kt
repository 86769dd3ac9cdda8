/*
 * Draws the row for the question at index, turning it into row data and marking it selected when
 * that row's id is in the shared selection set.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quadabex.study.data.Question

/** 列表条目：把题目转换为行数据后显示，并标出是否已选中。 */
@Composable
private fun LazyItemScope.BookListItem(
    index: Int,
    items: List<Question>,
    rowActions: BookRowActions,
    selectMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>
) {
    val q = items[index]
    // Keyed on q, so the row data is rebuilt only when a different question lands at this index.
    val ui = remember(q) { toBookRowUi(q) }
    BookRow(ui, selectMode.value, selected.value.contains(ui.id), rowActions)
}
