/*
 * Shows one backup record in a card column: file name, then creation time and size, then the full
 * path, which turns error-coloured with a deleted-file suffix when the file no longer exists.
 */
package com.quadabex.study.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.TextSizes

import java.io.File

internal class BackupFileContent(private val path: String, private val createdAt: Long, private val bytes: Long, private val exists: Boolean) {
    @Composable
    operator fun invoke(
    cardBox: ColumnScope
) {
            // Only the last path segment is used as the title; the full path follows below.
            val name = File(path).name
          Text(name, fontSize = TextSizes.aux, fontWeight = FontWeight.Medium)
          Hint("${fmtTime(createdAt)} · ${fmtBytes(bytes)}")
          Text(
              if (exists) path else "$path（文件已删除）",
              color = if (exists) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
              fontSize = TextSizes.note,
          )
}
}
