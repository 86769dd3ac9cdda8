/*
 * Draws the restore card: a warning that restoring overwrites current data, a button that opens a
 * zip picker, and a tip for when zip files are not listed. Picking is left to the caller's
 * launcher, so the chosen Uri comes back through that launcher's own result callback.
 */
package com.quadabex.study.ui.pages

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.quadabex.study.ui.components.Hint
import com.quadabex.study.ui.components.SecondaryButton
import com.quadabex.study.ui.theme.TextSizes

internal class RestoreSectionContent(private val busy: MutableState<Boolean>, private val pickZip: ManagedActivityResultLauncher<String, Uri?>) {
    @Composable
    operator fun invoke(
    cardBox: ColumnScope
) {

                                    Text("从备份包恢复", fontSize = TextSizes.body, fontWeight = FontWeight.Medium)
                                    Hint("会覆盖当前数据，恢复前会自动把现有数据库快照到本机。恢复完成后点「重新加载数据」即可生效（不杀进程）。")
                                    // Disabled while busy is true, so no new file can be picked
                                    // during a running job.
                                    SecondaryButton(
                                        text = "选择备份文件（zip）",
                                        enabled = !busy.value,
                                        onClick = PickZipAction(pickZip)
                                    )
                                    Hint("如果文件列表里看不到 zip，可以先把备份文件放进「下载」目录再试。")
}
}
