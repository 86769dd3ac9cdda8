/*
 * Renders the row at index of the receiver list, giving it a restore handler and a handler that
 * puts this question into confirmHard.
 */
package com.quadabex.study.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun List<Question>.TrashItemContent(
    index: Int,
    coroutineScope: CoroutineScope,
    repo: Repo,
    toast: MutableState<String>,
    tick: MutableIntState,
    confirmHard: MutableState<Question?>,
) {
    // Throws if index is outside the list.
    val q: Question = this[index]
    TrashRow(q, TrashRestoreAction(q, coroutineScope, repo, toast, tick), ConfirmHardAction(q, confirmHard))
}
