/*
 * Renders the three selection-mode buttons: select all, delete and mark. Each button hands its
 * state to a top-level helper. Delete and mark also get the coroutine scope, repository, toast,
 * select-mode flag and tick counter, while select all needs only the list and the selection.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

internal class BookSelectionActions(
    private val list: SnapshotStateList<Question>,
    private val selected: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val toast: MutableState<String?>,
    private val selectMode: MutableState<Boolean>,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Select all is given only the loaded list, so it can cover only questions already paged
        // in.
        TextButton(onClick = { selectAll(list, selected) }) { Text("全选") }
        TextButton(onClick = { deleteSelected(scope, selected, repo, toast, selectMode, tick) }) { Text("删除") }
        TextButton(onClick = { markSelected(scope, selected, repo, toast, selectMode, tick) }) { Text("标记") }
    }
}
