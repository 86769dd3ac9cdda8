/*
 * Builds the list footer by comparing how many questions are loaded against the total. Pressing
 * the button passes all the shared paging state to loadMore, which does the fetching. The loading
 * and appending flags both disable the button and change its label, so taps are ignored while
 * either is set. requestedOffsets, filter and sort are only passed through here.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.quadabex.study.data.QFilter
import com.quadabex.study.data.Question
import com.quadabex.study.data.Repo
import com.quadabex.study.data.SortMode
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import kotlinx.coroutines.CoroutineScope

/** 列表尾部：还有未加载的题目时显示"加载更多"按钮，否则显示题目总数。 */
@Composable
internal fun LazyItemScope.LoadMoreItem(
    list: SnapshotStateList<Question>,
    total: MutableIntState,
    requestedOffsets: MutableSet<Int>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    appending: MutableState<Boolean>,
    repo: Repo,
    pageSize: Int,
    filter: MutableState<QFilter>,
    sort: MutableState<SortMode>
) {
    // Strict less-than: once list.size reaches total, the summary shows instead, e.g. 40 loaded of
    // 40 shows the full count.
    if (list.size < total.intValue) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(Dimens.S3),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = {
                loadMore(list, requestedOffsets, scope, loading, appending, total, repo, pageSize, filter, sort)
            }, enabled = !loading.value && !appending.value) {
                Text(
                    if (loading.value || appending.value) "加载中…" else "加载更多（还有 ${total.intValue - list.size} 道）"
                )
            }
        }
    } else {
        // Also shown when total is 0, so an empty result still gets a footer.
        Text(
            "已显示全部 ${total.intValue} 道",
            modifier = Modifier.fillMaxWidth().padding(Dimens.S4),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = TextSizes.note,
            textAlign = TextAlign.Center
        )
    }
}
