package com.quadabex.study.ui.pages

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.PrimaryButton
import com.quadabex.study.ui.theme.TextSizes

import java.io.File

/** Shown once the package is built: its path, size and a share button. */
fun GeneratedFileSection(generated: File, context: Context): @Composable ColumnScope.() -> Unit = {
    Text("反馈包已生成", fontSize = TextSizes.body, fontWeight = FontWeight.Medium)
    Text("路径：${generated.absolutePath}",
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = TextSizes.note)
    Hint("${(generated.length() / 1024).coerceAtLeast(1)} KB · 点下面用系统分享面板发出去")
    PrimaryButton("分享反馈包") { shareFile(context, generated) }
}
