/*
 * Adds knowledge points to a lazy list as chips, each drawn by KpItem and sharing one selection
 * state held as names.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.quadabex.study.data.Kp

internal fun LazyListScope.KpChips(kps: MutableState<List<Kp>>, selectedKps: MutableState<Set<String>>) {
    val kpsValue = kps.value
    // Only entries with a parent are kept, and at most the first 40 of those.
    val items = kpsValue.filter { it.parentId != null }.take(40)
    val contentType = KpNullContentType
    val contentType1 = KpItemContentTypeAt(contentType, items)
    val count = items.size
    // With a null key, items are identified by their position in the filtered list.
    items(count, null, contentType1) {
            i ->
        KpItem(i, items, selectedKps)
    }
}
