/*
 * Shows three storage totals from a nullable triple, separated by dividers, and then a
 * cache-clearing link with a hint. The link only raises the confirmClearCache flag, so the
 * clearing itself runs wherever that flag is acted on.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quadabex.study.ui.components.DividerLine
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.TextLink
import com.quadabex.study.ui.theme.Dimens

/** 备份与恢复页：本地存储统计与缓存清理。 */
@Composable
private fun ColumnScope.BackupStorageCardContent(storage: MutableState<Triple<Long, Long, Long>?>, confirmClearCache: MutableState<Boolean>) {
    // The state is read once so all three lines come from the same value, and a null triple makes
    // every line show 0.
    val st = storage.value
    StorageLine("图片与数据总计", st?.first ?: 0L)
    DividerLine()
    StorageLine("数据库", st?.second ?: 0L)
    DividerLine()
    StorageLine("导出文件", st?.third ?: 0L)
    Spacer(Modifier.height(Dimens.s2))
    TextLink("清理缓存", MaterialTheme.colorScheme.error) { confirmClearCache.value = true }
    Hint("清理缓存只删临时文件，不会删除原图与错题。")
}
