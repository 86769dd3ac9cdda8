/*
 * Shows one export record inside a column: the file name, its creation date and time with its size
 * in KB, a hint when the path is no longer present, and a row of share, open and delete buttons.
 * The share and open handlers are built from the job, context and notice state, and the delete
 * handler from the coroutine scope, repo, job and refresh counter.
 */
package com.quadabex.study.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quadabex.study.data.ExportJob
import com.quadabex.study.data.Repo
import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.theme.Dimens
import com.quadabex.study.ui.theme.TextSizes
import com.quadabex.study.util.Dates
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ExportJobContent(
    job: ExportJob,
    existing: MutableState<Set<String>>,
    ctx: Context,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    repo: Repo,
    refresh: MutableIntState,
) {
    val f = File(job.path)
    Text(f.name, fontSize = TextSizes.aux, fontWeight = FontWeight.Medium, maxLines = 1)
    // Integer division rounds the size down, so 1500 bytes shows as 1 KB and any file under 1024
    // bytes shows as 0 KB.
    Hint("${Dates.relative(job.createdAt)} ${Dates.time(job.createdAt)} · ${job.bytes / 1024} KB")
    // The existing set is only read here, and a path missing from it marks the file as deleted.
    if (!existing.value.contains(job.path)) {
        Hint("文件已删除") // 文件已删除
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.s2),
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = P25ExportJobShareAction(job, ctx, notice)) { Text("分享") }
        TextButton(onClick = P25ExportJobOpenAction(job, ctx, notice)) { Text("打开") }
        TextButton(onClick = P25ExportJobDeleteAction(scope, repo, job, refresh)) { Text("删除", color = Color(0xFFC62828)) }
    }
}
